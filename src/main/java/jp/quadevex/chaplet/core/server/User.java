/*
 * Holds one logged-in client's name, address, writing flag and optional alias. It also builds the
 * name shown to other clients. UserManager creates instances at login, and WritingServerAction
 * updates the flag and alias.
 */
package jp.quadevex.chaplet.core.server;

/**
 * クライアントのログイン時の情報を保持するクラスです。<br>
 */
public class User {
	private String name;

	private String address;

	private boolean writing;

	private String alias;

	/**
	 * コンストラクタ
	 */
	public User() {
	}

	/**
	 * コンストラクタ
	 * @param name 発言者の名前
	 * @param writing 発言しているかどうか
	 */
	public User(String name, boolean writing) {
		this.name = name;
		this.writing = writing;
	}

	/**
	 * コンストラクタ
	 * @param name 発言者の名前
	 * @param address 発言者のアドレス
	 * @param writing 発言しているかどうか
	 */
	public User(String name, String address, boolean writing) {
		this.name = name;
		this.address = address;
		this.writing = writing;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isWriting() {
		return writing;
	}

	public void setWriting(boolean writing) {
		this.writing = writing;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String displayName) {
		this.alias = displayName;
	}

	/**
	 * 表示用の名前を返します。<br>
	 * 別称が設定されている場合は別称も含んだ名称が返ります。<br>
	 * 別称を参照する場合は、このメソッドからの返り値を使用してください。
	 * @return 表示用の名前（別称を含む）
	 */
	public String getDisplayName() {
		// A null or empty alias leaves just the name. Otherwise the name and alias are joined with
		// a slash, so name "user1" with alias "busy" gives "user1/busy".
		if (alias == null || alias.length() == 0) {
			return name;
		} else {
			return name + "/" + alias;
		}
	}
}
