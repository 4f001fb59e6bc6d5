/*
 * Empty FileProvider subclass; all of its behaviour comes from the support-library parent.
 */
package com.dalvizo;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider { }
