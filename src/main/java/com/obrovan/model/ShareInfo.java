/*
 * Plain holder for the subject and text of something to share.
 */
package com.obrovan.model;

public class ShareInfo {
    public String subject;
    public String text;
}
