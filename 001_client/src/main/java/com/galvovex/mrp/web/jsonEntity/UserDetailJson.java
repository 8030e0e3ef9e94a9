/*
 * Pairs an AccountJson with a UserInfoJson and defines equality by the account's id alone. As a
 * result, instances in a HashSet or HashMap collapse to one per account.
 */
package com.galvovex.mrp.web.jsonEntity;

public class UserDetailJson {

    private AccountJson acc;
    private UserInfoJson userInfo;

    public AccountJson getAcc() {
        return acc;
    }

    public void setAcc(AccountJson acc) {
        this.acc = acc;
    }

    public UserInfoJson getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoJson userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserDetailJson)) {
            return false;
        }
        // The same user comes back as a new object under each classify; the account id is its
        // identity.
        UserDetailJson other = (UserDetailJson) o;
        // Two distinct objects that both lack acc are unequal, so entries without an account are
        // never merged. A null o fails the instanceof test and returns false.
        return acc != null && other.acc != null && acc.getId() == other.acc.getId();
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal objects share an id and so hash alike. For an id of 7 the
        // hash is 7, and it is 0 when acc is null.
        return acc == null ? 0 : Integer.hashCode(acc.getId());
    }
}
