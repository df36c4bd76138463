// Stand-in for the QQ SDK's IUiListener, written for this app; not the real SDK.
package com.tencent.tauth;

/** The answer of a QQ request, on the main thread: exactly one of these is called. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
