/*
 * Receives each message a publish job reports, with its type.
 */
package com.obvavik.external.publish;

public interface PublishLogger {

  void log(String message, MessageType mt);

}
