/*
 * Holds the signed-in user's token; it is Serializable so Tools can write it to a file and read it
 * back.
 */
package hk.com.selsaza.disney_english_mobie.bean;

import java.io.Serializable;

/**
 * 登录用户
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
