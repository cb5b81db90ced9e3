/*
 * Reads an HTML page from the app's assets into one string. loadHtml gets a stream from openAsset,
 * which tries a folder named by the asset_root string resource and falls back to a dflt folder. It
 * then reads the stream byte by byte, decodes it with the platform default charset and turns line
 * breaks into spaces.
 */
package com.calnozo.fhp.info;

import android.content.Context;
import android.content.res.AssetManager;

import com.calnozo.fhp.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class HtmlLoader {
	
	/**
	 * Returns {html, assetPath}. html stays null when no asset opened or reading failed, but
	 * assetPath is always the last path tried, so callers can still build a base URL from it.
	 */
	public static String[] loadHtml(Context context, String htmlKey) {
		Object[] assetResult = openAsset(context, htmlKey);
		
		InputStream inStream = (InputStream)assetResult[0];
		String assetPath = (String)assetResult[1];
		String html = null;
		
		if (inStream != null) {
			// Read the contents of the Asset to a String:
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int b;
				while ( (b = inStream.read()) != -1 ) {
					outStream.write(b);
				}
				outStream.close();
				html = outStream.toString();
				
				// Each CR or LF becomes one space, so a CRLF pair becomes two spaces.
				html = html.replaceAll( "[\\n\\r]", " " );
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Close the asset for reading:
			try {
				inStream.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return new String[] { html, assetPath };
	}
	
	private static Object[] openAsset(Context context, String assetKey) {
        InputStream inputStream = null;
        final String dfltAssetRoot = context.getResources().getString(R.string.asset_root);
        
        String assetPath = dfltAssetRoot;
        AssetManager assetMgr = context.getAssets();
        
        // For key rules the first path is html/ + root + /rules.html; after a
        // FileNotFoundException it becomes html/dflt/rules.html.
        assetKey = "/" + assetKey + ".html";
        
        try {
			assetPath = "html/" + assetPath + assetKey;
			inputStream = assetMgr.open(assetPath);
		}
        catch (FileNotFoundException e) {
        	// Fall back to the default asset directory:
        	try {
        		assetPath = "html/" + "dflt".concat(assetKey);
        		inputStream = assetMgr.open(assetPath);
        	}
        	catch (Exception e1) {
    			e.printStackTrace();
        	}
		}
        catch (Exception e) {
			e.printStackTrace();
		}
        
        return new Object[] { inputStream, assetPath };
	}
}
