/*
 * Single callback signalling that the review prompt flow has finished.
 */
package com.bravalia.appreviewprompt;

public interface ReviewPromptListener {

    public void done();
}
