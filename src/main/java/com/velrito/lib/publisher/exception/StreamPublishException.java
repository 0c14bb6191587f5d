/*
 * Unchecked exception with an optional integer code. The message-only constructor leaves the code
 * at Integer.MIN_VALUE to mean no code was given.
 */
package com.velrito.lib.publisher.exception;

public class StreamPublishException extends RuntimeException{
    private int code = Integer.MIN_VALUE;

    public StreamPublishException(int code, String message){
        super(message);
        this.code = code;
    }

    public StreamPublishException(String message){
        super(message);
    }

    public int getCode(){
        return code;
    }
}
