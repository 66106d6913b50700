/*
 * Plain holder for raw bytes with an id and an attachment reference.
 */
package com.bramelia.comps.data.json;

public class JsonAttachmentBinary
{
    public Long id;
    public byte[] theData;
    public Long attachment;
}
