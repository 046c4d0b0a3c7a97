package com.quanorio.ringtonesultimate;

/** The clip screen's data source; QuoteDetail only creates it and reads nothing from it. */
public class DataSource
{
}
