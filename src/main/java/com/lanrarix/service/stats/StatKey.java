package com.lanrarix.service.stats;

/**
 * The name of a statistic. Keys form a tree: a key made with {@link #of(StatKey, String)} sits
 * under its parent, e.g. "endpoint/RENDER/user-agent=curl".
 */
public class StatKey {

	/** Requests per endpoint; its children are named by the application area. */
	public static final StatKey ENDPOINT = new StatKey(null, "endpoint");
	/** Documents converted. */
	public static final StatKey CONVERSIONS = new StatKey(null, "conversions");
	/** Pages of the documents converted. */
	public static final StatKey CONVERSION_PAGES = new StatKey(null, "conversionPages");

	private final String path;

	private StatKey(final StatKey parent, final String name) {
		// Equality and hashing use only the joined path, so of(ENDPOINT, "RENDER/x") equals
		// of(of(ENDPOINT, "RENDER"), "x").
		this.path = parent == null ? name : parent.path + "/" + name;
	}

	/** The key named name under parent. */
	public static StatKey of(final StatKey parent, final String name) {
		// A null parent makes a top-level key. Each call makes a new object that equals any key
		// with the same path.
		return new StatKey(parent, name);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof StatKey && ((StatKey) o).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
