/*
 * Static logging facade that forwards every call to the replaceable printer. The default
 * NoOpPrinter discards all output and makes format return "" until same-package code or a subclass
 * assigns another Printer.
 */
package com.baidu.soleagencysdk.util;

/**
 * 日志打印
 */
public class LogUtil {

    /**
     * Public and mutable; its current value is passed as the tag on each log call.
     */
    public static String TAG = "SDK";

    /**
     * 输出调试内容
     *
     * @param msg 输出的信息
     */
    public static void log(String msg) {
        printer.print(TAG, msg);
    }

    /**
     * 输出异常信息
     *
     * @param e 异常
     */
    public static void logException(Exception e) {
        printer.printException(e);
    }

    public static String format(Object obj) {
        return printer.format(obj);
    }

    protected interface Printer {
        void print(String tag, String msg);

        void printException(Exception e);

        String format(Object obj);
    }

    protected static class NoOpPrinter implements Printer {
        @Override
        public void print(String tag, String msg) {
        }

        @Override
        public void printException(Exception e) {
        }

        @Override
        public String format(Object obj) {
            return "";
        }
    }

    /**
     * Protected and non-final, so same-package code or a subclass can swap in a real printer.
     */
    protected static Printer printer = new NoOpPrinter();
}
