package com.obderix.hishare.artisan;

/**
 * Wraps what a list row shows; two items are equal when their data are.
 */
public class AdapterItem {
	private Object m_data;

	public AdapterItem(Object data) {
		m_data = data;
	}

	public Object getData() {
		return m_data;
	}

	@Override
	public boolean equals(Object o) {
		// The data must not be null, because equals and hashCode both call it.
		return o instanceof AdapterItem && m_data.equals(((AdapterItem) o).m_data);
	}

	@Override
	public int hashCode() {
		return m_data.hashCode();
	}
}
