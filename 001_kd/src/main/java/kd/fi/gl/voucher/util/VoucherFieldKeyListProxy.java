/*
 * Wraps a list of voucher field keys in a dynamic proxy that, as soon as an entry-level key
 * appears, expands the list with every registered set of entry fields. A key counts as entry-level
 * when the voucher entity type finds a property for it, or for its simple name, whose parent is
 * entries. Expansion runs at construction if the list already holds such a key, otherwise on the
 * first add-style call that carries one; after that no further checks happen. Every call is then
 * forwarded to the wrapped list.
 */
package kd.fi.gl.voucher.util;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.LogFactory;

public class VoucherFieldKeyListProxy implements InvocationHandler {
	/**
	 * Default entry fields, registered in the static block; the first element is entries.seq.
	 */
	private static final List<String> ALL_ENTRY_PROPS = ImmutableList.of(String.join(".", "entries", "seq"),
			"edescription", "account", "currency", "measureunit", "creditori", "creditlocal", "debitori", "debitlocal",
			"expiredate", "businessnum", "quantity",
			"assgrp", "entrydc", "price", "maincfitem", "maincfassgrp", "maincfamount", "suppcfitem",
			"suppcfamount", "eorg", "eperiod", "localrate", "comassist1", "comassist2", "descassgrp", "descflexes",
			"ebizdate");

	/**
	 * 注册分录字段构造器
	 */
	private static final CopyOnWriteArrayList<Supplier<List<String>>> ENTRY_FIELDS_BUILDERS = new CopyOnWriteArrayList<>();

	static {
		// 缺省分录字段
		register(() -> ALL_ENTRY_PROPS);
	}

	/**
	 * Suppliers are called again at every expansion; the copy-on-write list allows registration
	 * from several threads.
	 */
	public static void register(Supplier<List<String>> entryFieldsBuilder) {
		ENTRY_FIELDS_BUILDERS.add(entryFieldsBuilder);
	}

	/**
	 * The proxy implements only the interfaces the concrete list class declares directly, so the
	 * cast to List holds only if that class declares List itself.
	 */
	public static List<String> getProxyInstance(List<String> originalObject,
			MainEntityType voucherEntityType) {
		return (List<String>) Proxy.newProxyInstance(originalObject.getClass().getClassLoader(),
				originalObject.getClass().getInterfaces(), new VoucherFieldKeyListProxy(originalObject,
						voucherEntityType));
	}

	private final List<String> originalObject;
	private final MainEntityType voucherEntityType;
	/**
	 * Set by the first expansion so later add calls skip detection.
	 */
	private boolean alreadyAdd;

	private VoucherFieldKeyListProxy(List<String> originalObject,
			MainEntityType voucherEntityType) {
		this.originalObject = originalObject;
		this.voucherEntityType = voucherEntityType;
		this.alreadyAdd = false;
		init();
	}

	private void init() {
		originalObject.stream()
				.filter(this::isEntryProp)
				.findAny()
				.ifPresent(prop -> {
					LogFactory.getLog(getClass())
							.warn("===!!!detect entry props added:{}!!!===", prop);
					addAllEntryFields();
				});
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Any method whose name starts with add is inspected, using its last argument as the keys:
		// a collection is read as strings, any other value is cast to one String. Detection runs
		// before the call is forwarded, so the expansion comes before the newly added keys.
		if (method.getName()
				.startsWith("add"))
			if (!alreadyAdd) {
				Object toAdd = args[args.length - 1];
				Collection<String> toAddKeys;
				if (toAdd instanceof Collection) {
					toAddKeys = (Collection<String>) toAdd;
				} else {
					toAddKeys = Collections.singleton((String) toAdd);
				}
				toAddKeys.stream()
						.filter(this::isEntryProp)
						.findAny()
						.ifPresent(prop -> {
							LogFactory.getLog(getClass())
									.warn("===!!!detect entry props added:{}!!!===", prop);
							addAllEntryFields();
						});
			}
		try {
			// Unwraps the reflective exception so callers see the list's own exception.
			return method.invoke(originalObject, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private void addAllEntryFields() {
		// The LinkedHashSet keeps the existing order, drops duplicates and appends registered
		// fields after it; for example [id, account] becomes id, account, entries.seq,
		// edescription and so on, without a second account.
		Set<String> allEntryFields = new LinkedHashSet<>(originalObject);
		for (Supplier<List<String>> entryFieldsBuilder : ENTRY_FIELDS_BUILDERS) {
			allEntryFields.addAll(entryFieldsBuilder.get());
		}
		// Clearing and refilling act on the wrapped list directly, so they bypass the proxy and
		// trigger no detection.
		originalObject.clear();
		originalObject.addAll(allEntryFields);
		alreadyAdd = true;
	}

	private boolean isEntryProp(String key) {
		// The simple key is x for entries.x, the first segment for other dotted keys, and the key
		// itself when there is no dot; for example account.number gives account. The full key is
		// looked up first, then the simple key.
		String[] split = key.split("\\.");
		String simpleKey = split[split.length - 1];
		if (split.length > 1) {
			if ("entries".equalsIgnoreCase(split[0])) {
				simpleKey = split[1];
			} else {
				simpleKey = split[0];
			}
		}
		IDataEntityProperty propertyBuf;
		return ((propertyBuf = voucherEntityType.findProperty(key)) != null
				&& "entries".equals(propertyBuf.getParent()
				.getName())
				||
				(propertyBuf = voucherEntityType.findProperty(simpleKey)) != null
						&& "entries".equals(propertyBuf.getParent()
								.getName()));
	}
}
