package com.vallenex.android;

/** The parental control of the logged-in account (ManagerHolder.parental). */
public class ParentalControlManager {
}
