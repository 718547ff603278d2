package cn.com.dorrario.UMO.capture;

import java.util.ArrayList;

/**
 * The photos and the category of one photo report. The photo list is shared by all instances.
 */
public class PhotoDossier {
	/**
	 * Static, so every PhotoDossier reads and changes the same photos; a new instance starts with
	 * whatever is already there.
	 */
	public static ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	private String mCategory;

	public int getListSize() {
		return imageItems.size();
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public void deleteImageItem(int index) {
		imageItems.remove(index);
	}

	public ArrayList<ImageItem> getList() {
		return imageItems;
	}

	/** Adds one photo after the others. */
	public void setImageItems(ImageItem item) {
		imageItems.add(item);
	}
}
