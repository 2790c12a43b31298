/*
 * Map pin model built either from a catch pin or from a fishery, with kind choosing how it is
 * keyed and coloured. getKey gives a string per pin, and addToMap creates the GoogleMap marker and
 * keeps it. isMarkerOf and removeFromMap act on that stored marker, so they only have an effect
 * after addToMap.
 */
package com.prilelix.fishing;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MapMarker {
	public int kind; // 1-catch; 2-user; 3-zero fishery; 4-one fishery
	public int id;
	public String title;
	public String snippet;
	public LatLng position;
	private Marker marker;

	public boolean isFeatured() {
		// Kinds 3 and 4 are fisheries.
		return (kind == 3 || kind == 4);
	}

	public MapMarker() {
		title = "";
		snippet = "";
	}

	public MapMarker(ApiClient.CatchPin cp, String pinText) {
		position = new LatLng(cp.getLat(), cp.getLng());
        String userName = cp.getFullName(); 
        // Exactly one catch makes kind 1; any other count, zero included, makes kind 2 titled with
        // the user name.
        if (cp.getCatchCount() == 1) {
        	kind = 1;
        	// For kind 1 id holds the catch id, for kind 2 the user id, and for fisheries the
        	// fishery id.
        	id = cp.getCatchId();
        	title = cp.getDescription();
        	snippet = userName;
        } else {
            kind = 2;
        	id = cp.getUserId();
        	title = userName;
            snippet = pinText;
        }
	}

	public MapMarker(ApiClient.Fishery fishery) {
		// A fishery in neither category keeps kind 0, so it is not featured, gets hue 0 and a key
		// with coordinates.
		if (fishery.isCategoryOne()) kind = 4;
		else if (fishery.isCategoryZero()) kind = 3;
		id = fishery.getId();
		title = fishery.getName();
		position = new LatLng(fishery.getLat(), fishery.getLng());
	}

	/**
	 * Both separators become '_' so the key has no dots or dashes. Values round away from zero to
	 * three decimals, joined by ':': 51.12341, -0.1 gives "51_124:__1".
	 */
	private static String formatCoordinates(double lat, double lng) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('_');
		dfs.setMinusSign('_');
		DecimalFormat df = new DecimalFormat(".###", dfs);
		df.setRoundingMode(RoundingMode.UP);
		return String.format("%s:%s", df.format(lat), df.format(lng));
	}

	@SuppressLint("DefaultLocale")
	public String getKey() {
		// Catches and fisheries are keyed by kind and id alone; other kinds add the rounded
		// position, e.g. kind 2, id 7 at 51.12341, -0.1 gives "t2i751_124:__1".
		return (kind == 1 || isFeatured()) ? 
					  String.format("t%di%d", kind, id) :
					  String.format("t%di%d%s", kind, id, formatCoordinates(position.latitude, position.longitude));
	}

	public void addToMap(GoogleMap map) {
		// Hue 0 is the default red, used for every kind except 3 and 4.
		float hue = 0;
		if (kind == 4) hue = BitmapDescriptorFactory.HUE_MAGENTA;
		else if (kind == 3) hue = BitmapDescriptorFactory.HUE_GREEN;
		marker = map.addMarker(new MarkerOptions()
										.position(position)
										.title(title)
										.snippet(snippet)
										.icon(BitmapDescriptorFactory.defaultMarker(hue)));
	}

	public boolean isMarkerOf(Marker m) {
		boolean ret = false;
		try {
			// Before addToMap the marker is null; the exception is swallowed and false is
			// returned.
			ret = marker.equals(m);
		} catch (Exception ex) {

		}
		return ret;
	}

	public void removeFromMap() {
		if (marker != null) {
			marker.remove();
		}
	}
}
