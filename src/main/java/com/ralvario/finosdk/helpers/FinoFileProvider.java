/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package com.ralvario.finosdk.helpers;

import android.support.v4.content.FileProvider;

public class FinoFileProvider extends FileProvider {}
