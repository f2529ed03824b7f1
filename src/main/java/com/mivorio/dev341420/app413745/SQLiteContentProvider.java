/*
 * An abstract ContentProvider base that keeps one Boolean flag per thread in a ThreadLocal.
 */
package com.mivorio.dev341420.app413745;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
