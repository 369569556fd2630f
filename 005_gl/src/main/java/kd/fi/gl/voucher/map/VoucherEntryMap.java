/*
 * Wraps a map keyed by voucher entry keys so that a lookup also succeeds through a key sharing
 * only the entry id, or only the seq, with a stored key. Two side indexes map a positive entry id
 * or a positive seq to the stored key. put, putAll, remove and clear keep the indexes in step,
 * while size, keySet, values and entrySet read the wrapped map directly. Lookups try the exact key
 * first, then the id index, then the seq index.
 */
package kd.fi.gl.voucher.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.voucher.IVoucherEntryPK;

/**
 * 凭证分录在Java容器层的映射关系
 */
public class VoucherEntryMap<K extends IVoucherEntryPK, V> implements Map<K, V> {

	private static final int DEF_SIZE = 16;

	/**
	 * The map constructor keeps the caller's map itself, not a copy, so later changes show on both
	 * sides.
	 */
	private final Map<K, V> originalMap;

	/**
	 * When two keys share an id, the key put later takes the slot.
	 */
	private final Map<Long, K> entryIdKeyMap;

	private final Map<Integer, K> entrySeqKeyMap;

	public VoucherEntryMap() {
		this(0);
	}

	/**
	 * All three maps get entriesSize as their initial capacity, or 16 when it is zero or negative;
	 * the no-arg constructor passes 0.
	 */
	public VoucherEntryMap(int entriesSize) {
		int size = entriesSize > 0 ? entriesSize : DEF_SIZE;

		this.originalMap = new HashMap<>(size);
		this.entryIdKeyMap = new HashMap<>(size);
		this.entrySeqKeyMap = new HashMap<>(size);
	}

	public VoucherEntryMap(Map<K, V> originalMap) {
		this.originalMap = originalMap;
		// Keys with a null or non-positive id or seq are left out of the matching index; on a
		// shared id or seq, the key met later in the stream wins.
		this.entryIdKeyMap = originalMap.keySet().stream()
				.filter(x -> legalEntryId(x.getEntryId()))
				.collect(Collectors.toMap(IVoucherEntryPK::getEntryId, x -> x, (o, n) -> n));
		this.entrySeqKeyMap = originalMap.keySet().stream()
				.filter(x -> legalSeq(x.getSeq()))
				.collect(Collectors.toMap(IVoucherEntryPK::getSeq, x -> x, (o, n) -> n));
	}

	@Override
	public int size() {
		return originalMap.size();
	}

	@Override
	public boolean isEmpty() {
		return originalMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		boolean containsKey = originalMap.containsKey(key);

		// A missing key still counts when its id or seq matches an indexed key. For example, id 5
		// with seq 0 finds a stored key with id 5 and seq 2.
		if (!containsKey && key instanceof IVoucherEntryPK) {
			IVoucherEntryPK entry = (IVoucherEntryPK) key;

			return containsEntryId(entry) || containsEntrySeq(entry);
		}

		return containsKey;
	}

	public boolean containsEntryId(IVoucherEntryPK entry) {
		if (entry == null) {
			return false;
		}

		// True only for a positive id whose indexed key is still a key of the wrapped map.
		return legalEntryId(entry.getEntryId()) && originalMap.containsKey(entryIdKeyMap.get(entry.getEntryId()));
	}

	public boolean containsEntrySeq(IVoucherEntryPK entry) {
		if (entry == null) {
			return false;
		}

		return legalSeq(entry.getSeq()) && originalMap.containsKey(entrySeqKeyMap.get(entry.getSeq()));
	}

	@Override
	public boolean containsValue(Object value) {
		return originalMap.containsValue(value);
	}

	@Override
	public V get(Object key) {
		// Checking containsKey, instead of testing for a null result, means a key stored with a
		// null value returns that null and not a value found by id or seq.
		if (originalMap.containsKey(key)) {
			return originalMap.get(key);
		}

		if (key instanceof IVoucherEntryPK) {
			IVoucherEntryPK entry = (IVoucherEntryPK) key;

			// The id index is tried before seq, so when the id and the seq point at different
			// stored keys, the id match wins.
			if (containsEntryId(entry)) {
				return originalMap.get(entryIdKeyMap.get(entry.getEntryId()));
			}

			if (containsEntrySeq(entry)) {
				return originalMap.get(entrySeqKeyMap.get(entry.getSeq()));
			}
		}

		return null;
	}

	@Override
	public V put(K key, V value) {
		if (key != null) {
			// A new key with the same id or seq as an older one takes over that index slot.
			if (legalSeq(key.getSeq())) entrySeqKeyMap.put(key.getSeq(), key);
			if (legalEntryId(key.getEntryId())) entryIdKeyMap.put(key.getEntryId(), key);
		}

		return originalMap.put(key, value);
	}

	@Override
	public V remove(Object key) {
		if (originalMap.containsKey(key)) {
			if (key instanceof IVoucherEntryPK) {
				IVoucherEntryPK entry = (IVoucherEntryPK) key;

				// The two-argument remove clears a slot only while it still points at this key, so
				// a slot taken over by another key stays.
				if (legalEntryId(entry.getEntryId())) entryIdKeyMap.remove(entry.getEntryId(), key);

				if (legalSeq(entry.getSeq())) entrySeqKeyMap.remove(entry.getSeq(), key);
			}

			return originalMap.remove(key);
		}

		if (key instanceof IVoucherEntryPK) {
			IVoucherEntryPK entry = (IVoucherEntryPK) key;

			if (containsEntryId(entry)) {
				// Resolves the id match to the stored key and recurses once, which then takes the
				// exact-key branch above.
				return this.remove(entryIdKeyMap.get(entry.getEntryId()));
			}

			if (containsEntrySeq(entry)) {
				return this.remove(entrySeqKeyMap.get(entry.getSeq()));
			}
		}

		return null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> all) {
		// Null or empty input does nothing; otherwise both indexes are filled from the incoming
		// keys before the values are copied.
		if (all == null || all.isEmpty()) return;

		this.entryIdKeyMap.putAll(
				all.keySet().stream()
						.filter(x -> legalEntryId(x.getEntryId()))
						.collect(Collectors.toMap(IVoucherEntryPK::getEntryId, x -> x, (o, n) -> n))
		);

		this.entrySeqKeyMap.putAll(
				all.keySet().stream()
						.filter(x -> legalSeq(x.getSeq()))
						.collect(Collectors.toMap(IVoucherEntryPK::getSeq, x -> x, (o, n) -> n))
		);

		this.originalMap.putAll(all);
	}

	@Override
	public void clear() {
		originalMap.clear();
		entryIdKeyMap.clear();
		entrySeqKeyMap.clear();
	}

	@Override
	public Set<K> keySet() {
		return originalMap.keySet();
	}

	@Override
	public Collection<V> values() {
		return originalMap.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return originalMap.entrySet();
	}

	/**
	 * Null, zero and negative values are never indexed or matched, so EmptyEntry's id 0 and seq -1
	 * match nothing by id or seq.
	 */
	private boolean legalSeq(Integer seq) {
		return seq != null && seq > 0;
	}

	private boolean legalEntryId(Long entryId) {
		return entryId != null && entryId > 0;
	}
}
