/*
 * Abstract ContentProvider base that keeps a Boolean flag with a separate value for each thread.
 */
package com.ixlevan.usaflorida;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
