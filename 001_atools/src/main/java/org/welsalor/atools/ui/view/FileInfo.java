/*
 * Holds the source and target paths chosen for one conversion, as a mutable pair with a static
 * copy helper.
 */
package org.welsalor.atools.ui.view;

import org.eclipse.core.runtime.IPath;

public class FileInfo {
	IPath sourcePath;
	IPath targetPath;

	public IPath getSourcePath() {
		return this.sourcePath;
	}

	public void setSourcePath(IPath sourcePath) {
		this.sourcePath = sourcePath;
	}

	public IPath getTargetPath() {
		return this.targetPath;
	}

	public void setTargetPath(IPath targetPath) {
		this.targetPath = targetPath;
	}

	/**
	 * Shallow copy: the new object shares the same IPath references, null paths stay null, and a
	 * null argument throws on the first getter call.
	 */
	public static FileInfo copyOf(FileInfo fileInfo) {
		FileInfo copyOfFileInfo = new FileInfo();
		copyOfFileInfo.setSourcePath(fileInfo.getSourcePath());
		copyOfFileInfo.setTargetPath(fileInfo.getTargetPath());
		return copyOfFileInfo;
	}
}
