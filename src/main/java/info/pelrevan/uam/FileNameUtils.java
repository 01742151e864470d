/*
 * Works on '/' and the last '.': for "a/b.c.txt" the name is "b.c.txt" and the extension "txt",
 * and removing the extension from "b.c.txt" gives "b.c".
 */
package info.pelrevan.uam;

//file name parts of a path or url
public class FileNameUtils {
	public static String getRemoveDirName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getExtension(String path) {
		String name = getRemoveDirName(path);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	public static String getRemovedExtensionName(String name) {
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}
}
