/*
 * Mirrors the signed-in user's profile in the private preferences file "homecity". The constructor
 * loads every field once. Each setter writes its key, commits synchronously and then updates the
 * in-memory field, so a later new User reads the same values. logout resets every key to its
 * default and empties the cached JSON table through the shared HomeCityDBManager. The three static
 * flags are kept only in memory, never in preferences, so they are lost when the process ends.
 */
package com.ixvitra.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitra.sqlite.HomeCityDBManager;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = -242153686609107508L;

    /**
     * visitorRegister：游客注册标志，true表示游客注册信息
     * visitorLogin：游客登录标志，true表示游客登录信息
     * hasNewVersion：是否有新版本
     */
    public static boolean visitorRegister = false;
    public static boolean visitorLogin = false;
    public static boolean hasNewVersion = false;

    /**
     * Kept so logout can reach the database manager with the same Context the preferences came
     * from.
     */
    private Context mContext;

    private SharedPreferences preferences;

    /**
     * One Editor serves every setter and logout, and each of them calls commit itself, so no
     * change waits on a later call.
     */
    private SharedPreferences.Editor editor;

    private int id;
    private String name;
    private int type;
    private String phone;
    private String email;
    private String img;
    private int sex;
    private boolean ifLogin;
    private boolean isVisitor;

    /**
     * 初始化用户信息
     * @param context
     */
    public User(Context context) {
        mContext = context;
        preferences = mContext.getSharedPreferences("homecity", Context.MODE_PRIVATE);
        editor = preferences.edit();
        id = preferences.getInt("id", 0);
        // With no stored name, the stored phone becomes the display name; with neither, the name
        // falls back to the empty default.
        name = preferences.getString("name", preferences.getString("phone", ""));
        type = preferences.getInt("type", 0);
        phone = preferences.getString("phone", "");
        email = preferences.getString("email", "");
        img = preferences.getString("img", "");
        sex = preferences.getInt("sex", 0);
        ifLogin = preferences.getBoolean("ifLogin", false);
        isVisitor = preferences.getBoolean("isVisitor", false);
    }

    /**
     * 注销
     */
    public void logout() {
        // These values equal the constructor's defaults, so a User built after logout reads as on
        // first launch. This object's own fields are not reset, only the stored keys.
        editor.putInt("id", 0);
        editor.putString("name", "");
        editor.putInt("type", 0);
        editor.putString("phone", "");
        editor.putString("email", "");
        editor.putString("img", "");
        editor.putInt("sex", 0);
        editor.putBoolean("ifLogin", false);
        editor.putBoolean("isVisitor", false);
        editor.commit();
        // Drops and recreates the data table that caches response text by URL, so selectData finds
        // nothing for any URL afterwards.
        HomeCityDBManager dbManager = HomeCityDBManager.getInstance(mContext);
        dbManager.clearDB();
    }

    /**
     * Like every setter below, it commits to preferences before assigning the field. The stored
     * value is therefore updated even if this object is discarded right away.
     */
    public void setIsVisitor(boolean isVisitor) {
        editor.putBoolean("isVisitor", isVisitor);
        editor.commit();
        this.isVisitor = isVisitor;
    }

    public boolean getIsVisitor() {
        return isVisitor;
    }

    public void setId(int id) {
        editor.putInt("id", id);
        editor.commit();
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        editor.putString("name", name);
        editor.commit();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(int type) {
        editor.putInt("type", type);
        editor.commit();
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setPhone(String phone) {
        editor.putString("phone", phone);
        editor.commit();
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        editor.putString("email", email);
        editor.commit();
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setImg(String img) {
        editor.putString("img", img);
        editor.commit();
        this.img = img;
    }

    public String getImg() {
        return img;
    }

    public void setSex(int sex) {
        editor.putInt("sex", sex);
        editor.commit();
        this.sex = sex;
    }

    public int getSex() {
        return sex;
    }

    public void setIfLogin(boolean iflogin) {
        editor.putBoolean("ifLogin", iflogin);
        editor.commit();
        this.ifLogin = iflogin;
    }

    public boolean getIfLogin() {
        return ifLogin;
    }

}
