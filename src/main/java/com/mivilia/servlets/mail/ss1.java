package com.mivilia.servlets.mail;

import javax.mail.util.ByteArrayDataSource;

/** The DataSource over an uploaded file's bytes and its content type. */
public class ss1 extends ByteArrayDataSource {

  public ss1(byte[] content, String contentType) {
    super(content, contentType);
  }

}
