package com.sun.faces.facelets;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FaceletUtil {
	
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Mojarra");
	
	public static String getFaceletPath(URL src, String path, String originalPath) {
		String result = getFaceletPathImpl(src, path, originalPath);
		if(log.isEnabled()) {
			log.log("Getting facelet path src='" + src + "', path='" + path + "', originalPath='" + originalPath + "' -> '" + result + "'.");
		}
		return result;
	}
	
	/**
	 * Example: originalPath "/pages/a.xhtml" and path "inc.xhtml" give "/pages/inc.xhtml". (Mojarra
	 * 2.2+ refuses view resources whose names contain "../", so no ".." cancels the file segment.)
	 */
	private static String getFaceletPathImpl(URL src, String path, String originalPath) {
		// Only an absolute original path can anchor the rewrite.
		if (originalPath == null || !originalPath.startsWith("/")) {
			return path;
		}

		if (path == null || path.startsWith("/")) {
			return path;
		}
		
		// A path that resolves to itself is already an absolute URL
		try {
			// A path that cannot form a URL falls through to the relative rewrite.
			URL url = new URL(src,path);
			if(path.equals(url.toString())) {
				return path;
			}
		} catch (MalformedURLException ignored) {
		}
		
		// Make the relative path relative to the original path
		return combine(originalPath, path);
	}

	/**
	 * Example: originalPath "/pages/a.xhtml" and relativePath "inc.xhtml" give "/pages/inc.xhtml".
	 */
	public static String combine(String originalPath, String relativePath) {
		int slash = Math.max(originalPath.lastIndexOf('/'), originalPath.lastIndexOf(File.separatorChar));
		return originalPath.substring(0, slash + 1) + relativePath;
	}
}
