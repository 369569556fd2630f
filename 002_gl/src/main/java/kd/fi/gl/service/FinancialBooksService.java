/*
 * Declares a single call that takes a parameter map and returns text.
 */
package kd.fi.gl.service;

import java.util.Map;

/**
 * 获取财务系统指定组织下的账簿信息
 */
public interface FinancialBooksService {
    String queryAccountBooks(Map<String, Object> map);
}
