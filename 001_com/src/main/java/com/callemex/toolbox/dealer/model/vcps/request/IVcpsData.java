/*
 * Marker type for request bodies that GenericRequestPayload can wrap under its data key.
 */
package com.callemex.toolbox.dealer.model.vcps.request;

public interface IVcpsData {
}
