package com.syvora.game;

import androidx.core.content.FileProvider;

/**
 * Dedicated FileProvider for self-update APKs, separate from Godot's own
 * provider.
 */
public class OriginUpdateFileProvider extends FileProvider {
}
