/*
 * Displays one HTML help page in a themed WebView frame. onCreate reads the asset key and an
 * optional div id or id list from the launching intent. showPage then builds a fresh view and
 * loads the page through HtmlLoader; when ids were given, extractDivs first rebuilds the document
 * so its body holds only those divs. The page is rebuilt whenever a configuration change flips the
 * large-screen classification.
 */
package com.calnozo.fhp.info;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.ThemeDrawables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows an HTML help page from the assets, optionally reduced to the requested divs.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ItemHelpActivity extends Activity {
	
	/**
	 * Intent extra keys: the first holds the asset key passed to HtmlLoader, the second either a
	 * single String id or a String[] of ids.
	 */
	public static final String assetExtraKey = ItemHelpActivity.class.getName() + ".Asset";
	public static final String divIdExtraKey = ItemHelpActivity.class.getName() + ".DivId";
	
	private boolean isTablet;
	private Resources resources;
	private AppSettings config;
	private FhpApp app;
	
	// Info params:
	private String assetName;
	/**
	 * Null means the whole page is shown; otherwise only the listed divs, in this order.
	 */
	private String[] divIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resources = this.getResources();
		app = (FhpApp)this.getApplication();
		config = app.config;
		isTablet = StoreLinks.isLargeScreen(resources);
		
		if (config.portraitSetting.isEnabled()) {
			DeviceUtils.setSensorOrientation(this, isTablet);
		}
		
		Intent intent = getIntent();
		
		assetName = intent.getStringExtra(assetExtraKey);
		
		Serializable divs = intent.getSerializableExtra(divIdExtraKey);
		if (divs != null) {
			// A lone String is wrapped into a one-element array; any other Serializable type fails
			// the cast.
			divIds = (divs instanceof String) ?
					new String[] { (String)divs } : 
					(String[])divs;
		}
		
		showPage();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		
		boolean tablet = StoreLinks.checkConfig(resources, newConfig);
		if (tablet != isTablet) {
			isTablet = tablet;
			showPage();
		}
	}
	
	private void showPage() {
		WebView webView = createWebView();
		String[] html = HtmlLoader.loadHtml(this, assetName);
		
		if (divIds != null) {
			html = extractDivs(html[0], html[1], divIds);
		}
		
		// extractDivs yields null on any parse or transform failure, and then nothing is loaded
		// into the new WebView.
		if (html != null) {
			// Using the asset's own file URL as base lets relative links, images and stylesheets
			// in the page resolve inside that asset folder.
			String baseUrl = "file:///android_asset/" + html[1];
			webView.loadDataWithBaseURL(baseUrl, html[0], "text/html", "", null);
		}
	}
	
	private WebView createWebView() {
		ViewGroup rootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.info_page, null);
		ThemeDrawables.applyBackground(this, resources, rootView, config);
		
		GradientDrawable bkgrDrawable = (GradientDrawable)GraphicsUtils.getDrawableCompat(resources, R.drawable.info_page_bkgr);
		int frmBkgrColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		
		int borderWidth = (int)resources.getDimension(R.dimen.info_border_width);
		bkgrDrawable.setStroke(borderWidth, frmBkgrColor);
		
		ViewGroup contentView = (ViewGroup)rootView.findViewById(R.id.pgContentFrame);
		DeviceUtils.useSoftwareLayer(contentView);
		GraphicsUtils.setViewBackground(contentView, bkgrDrawable);
		
		WebView webView = (WebView) contentView.findViewById(R.id.contentView);
		DeviceUtils.useSoftwareLayer(webView);
		webView.clearCache(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		GraphicsUtils.enableSmoothTransition(webView);
	
		GraphicsUtils.configureZoomControls(webView, DeviceUtils.hasMultitouch(this));
		
		this.setContentView(rootView);
		
		return webView;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every time this page comes to the front, the music player, if present, is paused.
		if (app.musicPlayer != null) {
			app.musicPlayer.pause();
		}
	}
	
	/**
	 * Parses the page as XML and builds a new html element holding the original head and a new
	 * body, into which the requested divs are moved in the order of divIds; ids with no match are
	 * skipped. Returns {html, assetPath}, or null when parsing, lookup or serialization throws.
	 */
	private static String[] extractDivs(String srcHtml, String assetPath, String[] divIds) {
		try {
			// Hide entity references from the XML parser:
			srcHtml = srcHtml.replace("&", "###");
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(srcHtml.getBytes()));
			
			// Find root HTML node (skip over processing instructions):
			Node node = doc.getFirstChild();
			// A leading doctype or processing instruction can precede the root element, so
			// siblings are skipped until the first element.
			while (node != null && !(node instanceof Element)) {
				node = node.getNextSibling();
			}
			assert(node == null || node.getNodeName().equals("html"));
			Element htmlRoot = (Element)node;
			
			Element htmlOut = doc.createElement("html");
			copyAttributes(htmlRoot, htmlOut);
			
			NodeList nodeList = htmlRoot.getElementsByTagName("head");
			assert(nodeList.getLength() > 0);
		
			Element headElem = (Element)nodeList.item(0);
			
			nodeList = htmlRoot.getElementsByTagName("meta");
			int metaCnt = nodeList.getLength();
			// The NodeList is live, so removals shift later indices; walking from the last index
			// down keeps the remaining indices valid.
			while (--metaCnt >= 0) {
				Element meta = (Element)nodeList.item(metaCnt);
				
				// If encoding was specified, remove it because we've converted the char bytes to a String:
				if ("Content-Type".equalsIgnoreCase( meta.getAttribute("http-equiv") )) {
					headElem.removeChild(meta);
				}
			}
			// Appending moves the existing head node out of the source tree into the new root
			// rather than copying it.
			htmlOut.appendChild(headElem);
			
			
			nodeList = htmlRoot.getElementsByTagName("body");
			assert(nodeList.getLength() > 0);
			// A fresh body receives only the original body's attributes, so content outside the
			// requested divs is dropped.
			Element bodyElem = doc.createElement("body");
			copyAttributes(nodeList.item(0), bodyElem);
			htmlOut.appendChild(bodyElem);
			
			for (String divId : divIds) {
				Element div = doc.getElementById(divId);
				if (div != null) {
					// appendChild moves the div, so a requested div nested inside an earlier one
					// is pulled out of it, and a repeated id ends up only at its last position.
					bodyElem.appendChild(div);
				}
			}
			
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(htmlOut), new StreamResult(outStream));
			srcHtml = outStream.toString();
			srcHtml = srcHtml.replace("###", "&");
		}
		catch (Exception e) {
			e.printStackTrace();
			srcHtml = null;
		}
		
		return srcHtml != null ? new String[] { srcHtml, assetPath } : null;
	}
	
	/**
	 * Copies every attribute by name and value from srcNode onto dstElem; a node without
	 * attributes leaves dstElem unchanged.
	 */
	private static void copyAttributes(Node srcNode, Element dstElem) {
		NamedNodeMap attrs = srcNode.getAttributes();
		if (attrs != null) {
			int attrCnt = attrs.getLength();
			Node attrNode;
			Attr attr;
			for (int idx = 0;  idx < attrCnt;  ++idx) {
				attrNode = attrs.item(idx);
				if (attrNode instanceof Attr) {
					attr = (Attr)attrNode;
					dstElem.setAttribute(attr.getName(), attr.getValue());
				}
			}
		}
	}
}
