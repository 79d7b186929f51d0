/*
 * Pairs one record with how many of it a bag slot holds.
 */
package unnamed;

/**
 * 背包中的一格：物品和它的数量。
 */
public final class Slot {
	public RecordBase item = null;
	public int count = 0;

	/**
	 * Starts empty, with no record and a count of zero.
	 */
	public Slot() {
	}

	public Slot(RecordBase item, int count) {
		this.item = item;
		this.count = count;
	}
}
