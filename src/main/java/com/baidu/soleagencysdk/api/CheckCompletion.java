/*
 * One-method callback; ExampleActivity counts its calls, and the tests expect a call only once the
 * assistant is installed.
 */
package com.baidu.soleagencysdk.api;

/**
 * 检查完成的回调：确定已经安装了百度手机助手时调用
 */
public interface CheckCompletion {
	void checkDidComplete();
}
