/*
 * Holds one user's cached reward-point history range: fromHistoryId is the oldest stored id and
 * toHistoryId the newest, and BonusHistoryFragment widens them with Math.min and Math.max as pages
 * arrive.
 */
package cn.com.dorrario.UMO.bonus;

/**
 * 历史积分的索引 Class
 */
public class BonusHistoryIndexItem  {
	private int fromHistoryId;
	private int toHistoryId;
	private String user;
	/**
	 * 0 lets load-more still fetch from the network; BonusHistoryFragment sets it to 1 after a
	 * short page, and after that onLoadMore only redraws from the cache.
	 */
	private int loadAll;

	public BonusHistoryIndexItem() {
	}

	public BonusHistoryIndexItem(int fromHistoryId, int toHistoryId, String user, int loadAll) {
		super();
		this.fromHistoryId = fromHistoryId;
		this.toHistoryId = toHistoryId;
		this.user = user;
		this.loadAll = loadAll;
	}



	public int getFromHistoryId() {
		return fromHistoryId;
	}

	public void setFromHistoryId(int fromHistoryId) {
		this.fromHistoryId = fromHistoryId;
	}

	public int getToHistoryId() {
		return toHistoryId;
	}

	public void setToHistoryId(int toHistoryId) {
		this.toHistoryId = toHistoryId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getLoadAll() {
		return loadAll;
	}

	public void setLoadAll(int loadAll) {
		this.loadAll = loadAll;
	}

	
}
