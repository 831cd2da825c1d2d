/*
 * Keeps the list of logged-in users and the master name. login refuses a name already present, so
 * each name appears once. Names are matched with equals, and no method is synchronized.
 */
package jp.quadevex.chaplet.core.server;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ユーザを管理するクラスです。<br>
 * 
 */
public class UserManager {
	private String masterName;

	private ArrayList userList = new ArrayList();

	/**
	 * ログインします。<br>
	 * 同じ名前のユーザがいた場合はloginしません。<br>
	 */
	public boolean login(String account) {
		// A duplicate name returns false and leaves the list unchanged.
		if (getUser(account) == null) {
			User user = new User(account, false);
			userList.add(user);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ログアウトします。<br>
	 */
	public void logout(String account) {
		for (int i = 0; i < userList.size(); i++) {
			User user = (User) userList.get(i);
			if (user.getName().equals(account)) {
				userList.remove(i);
			}
		}
	}

	public User getUser(String account) {
		for (Iterator iter = userList.iterator(); iter.hasNext();) {
			User user = (User) iter.next();
			if (user.getName().equals(account)) {
				return user;
			}
		}
		return null;
	}

	public User[] getAllUsers() {
		// toArray fills a new array, so changing the returned array does not change the list.
		return (User[]) userList.toArray(new User[userList.size()]);
	}

	public String getMasterName() {
		return masterName;
	}

	public void setMasterName(String masterName) {
		this.masterName = masterName;
	}

	public boolean isGM(String name) {
		// masterName must be set before this is called, since equals is called on it.
		return masterName.equals(name);
	}
}
