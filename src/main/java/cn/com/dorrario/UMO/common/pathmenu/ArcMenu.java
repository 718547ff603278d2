package cn.com.dorrario.UMO.common.pathmenu;

/**
 * The arc-shaped path menu the map screen once had; only the type of an unused field remains.
 */
public class ArcMenu {
}
