package com.valnetec.push.analyse.report;

/**
 * @category 配置信息存取
 *
 */
public interface Settings2
{
	public void clear();

	public String getString(String name, String key, String defValue);

	public boolean getBoolean(String name, String key, boolean defValue);

	public int getInt(String name, String key, int defValue);
}
