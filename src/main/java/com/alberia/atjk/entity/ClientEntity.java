/*
 * Plain holder for a granted viewer's id, phone and nickname.
 */
package com.alberia.atjk.entity;

/**
 * 被授权查看我的数据的人
 */
public class ClientEntity {

    public int id;
    public String phone;
    public String nickname;
}
