/*
 * Adds nothing to FileProvider; it only supplies a separate provider class.
 */
package com.example.myapplication;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
