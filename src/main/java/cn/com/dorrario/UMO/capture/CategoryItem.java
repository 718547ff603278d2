/*
 * Holds a display name and a category number, both strings, set only by the constructor and read
 * through getters.
 */
package cn.com.dorrario.UMO.capture;

/**
 * 类别列表项
 * 
 * 
 */
public class CategoryItem {

	private String name;
	private String categoryNumber;

	public CategoryItem(String name, String categoryNumber) {
		this.name = name;
		this.categoryNumber = categoryNumber;
	}

	public String getName() {
		return name;
	}

	public String getCategoryNumber() {
		return categoryNumber;
	}

}
