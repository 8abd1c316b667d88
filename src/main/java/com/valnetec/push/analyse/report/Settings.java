/*
 * Read access to settings grouped by section and key, each typed getter taking a default, plus a
 * load from the server.
 */
package com.valnetec.push.analyse.report;

/**
 * @category 配置信息存取
 *
 */
public interface Settings
{
	public void loadSettingFromServer();

	public String getString(String section, String key, String defValue);

	public boolean getBoolean(String section, String key, boolean defValue);

	public int getInt(String section, String key, int defValue);
}
