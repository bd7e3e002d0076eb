package com.kwai.chat.components.tracer;

import java.io.File;

/**
 * Helpers shared by the tracers and the log file manager.
 */
final class TracerUtils
{
	/**
	 * Levels are single bits, so a level is enabled when its bit is set in the mask.
	 */
	static boolean isLevelEnabled(int levelMask, int level)
	{
		return (levelMask & level) != 0;
	}

	/**
	 * Deletes a file, or a folder with everything under it.
	 */
	static void deleteFile(File file)
	{
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
