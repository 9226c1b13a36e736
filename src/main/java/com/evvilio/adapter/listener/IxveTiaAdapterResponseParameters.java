package com.evvilio.adapter.listener;

/** The parameters of one load or show request, with its ad unit, placement and bid response. */
public interface IxveTiaAdapterResponseParameters extends IxveTiaAdapterParameters {
    String getAdUnitId();

    String getThirdPartyAdPlacementId();

    String getBidResponse();
}
