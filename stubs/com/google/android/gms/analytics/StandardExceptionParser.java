// Stand-in for Google Play services analytics (StandardExceptionParser): describes an exception
// by its innermost cause, the frame that threw it and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

	/**
	 * Ignored here; the real parser names the first frame from these packages, not the top one.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StackTraceElement[] trace = cause.getStackTrace();
		return cause.getClass().getSimpleName()
				+ (trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName()
						+ ":" + trace[0].getLineNumber() + ")" : "")
				+ " {" + threadName + "}";
	}
}
