package cn.com.dorrario.UMO.common.map;

import java.util.ArrayList;

/**
 * A map listener whose markers can be narrowed by a category and a search text.
 */
public interface MarkerFilter {
	int getSearchCategory();

	void setSearchCategory(int category);

	String getSearchText();

	void setSearchText(String text);

	/** The places that pass the filter; with isReloadData only those inside the radius. */
	ArrayList<? extends MarkerObject> getShowMarkerList(boolean isReloadData);

	void searchByCategory(int category);

	void searchByText(String text);
}
