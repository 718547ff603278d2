package cn.com.dorrario.UMO.bonus;

/**
 * One change of the user's points: its server id, type, amount, the balance after it and its time.
 */
public class BonusHistoryItem {
	private int id;
	private int typeid;
	private double value;
	private double balance;
	private String time;

	/**
	 * value is the change and balance the total after it; as doubles, fractional points pass
	 * through.
	 */
	public BonusHistoryItem(int id, int typeid, double value, double balance, String time) {
		this.id = id;
		this.typeid = typeid;
		this.value = value;
		this.balance = balance;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public int getTypeid() {
		return typeid;
	}

	public double getValue() {
		return value;
	}

	public double getBalance() {
		return balance;
	}

	public String getTime() {
		return time;
	}

	/** No item the server sends is a top row; the adapter draws both kinds alike. */
	public boolean isTop() {
		return false;
	}
}
