/*
 * Holds the parts of one WHOIS answer as a mutable bean: plain strings for the domain, the
 * registrar and four contact blocks of the same shape (registrant, admin, tech and billing), three
 * dates kept as java.util.Date, and two lists. Every setter stores its argument as given, with no
 * parsing, trimming or checks, so whatever fills the bean decides the format of each string. Each
 * date has two getters: one returns the Date and one renders it through the static formatDate, so
 * callers can read either the instant or display text. Instances share no state, and formatDate
 * keeps none between calls.
 */
package com.velbetec.acilia.services.model.troubleshooting;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fields of a WHOIS answer. Name servers and unrecognised "Key: Value" lines are collected in
 * lists that start empty.
 */
public class WhoisResponse {

    /**
     * Empty rather than null when the answer names no domain, such as "No match", since the domain
     * table always shows it.
     */
    private String domainName = "";
    /**
     * Unlike domainName, this and every other string field start as null. They stay null when the
     * answer never sets them, so readers must handle null.
     */
    private String registrarName;
    private String registrarWhoisServer;
    private String registrarUrl;
    /**
     * A Date carries only an instant and no zone. The zone enters only when formatDate renders it,
     * so the text getters give the same string whatever the JVM default zone is.
     */
    private Date creationDate;
    private Date updatedDate;
    private Date expiryDate;
    /**
     * Stored as the raw text of the answer; nothing here maps it to a boolean or checks its value.
     */
    private String dnsSec;
    /**
     * Registrant block. The admin, tech and billing blocks below repeat these twelve fields in the
     * same order, each with its own getter and setter pair.
     */
    private String registrantName;
    private String registrantOrganization;
    private String registrantStreet;
    private String registrantCity;
    private String registrantStateProvince;
    private String registrantPostalCode;
    private String registrantCountry;
    private String registrantPhone;
    /**
     * Phone and fax extensions are separate fields; nothing in this class joins an extension to
     * its number.
     */
    private String registrantPhoneExt;
    private String registrantFax;
    private String registrantFaxExt;
    private String registrantEmail;
    private String adminName;
    private String adminOrganization;
    private String adminStreet;
    private String adminCity;
    private String adminStateProvince;
    private String adminPostalCode;
    private String adminCountry;
    private String adminPhone;
    private String adminPhoneExt;
    private String adminFax;
    private String adminFaxExt;
    private String adminEmail;
    private String techName;
    private String techOrganization;
    private String techStreet;
    private String techCity;
    private String techStateProvince;
    private String techPostalCode;
    private String techCountry;
    private String techPhone;
    private String techPhoneExt;
    private String techFax;
    private String techFaxExt;
    private String techEmail;
    private String billingName;
    private String billingOrganization;
    private String billingStreet;
    private String billingCity;
    private String billingStateProvince;
    private String billingPostalCode;
    private String billingCountry;
    private String billingPhone;
    private String billingPhoneExt;
    private String billingFax;
    private String billingFaxExt;
    private String billingEmail;
    /**
     * The setters store the given list itself, so after setNameServers or setOthers these fields
     * hold the caller's object, null included.
     */
    private List<String> nameServers = new ArrayList<>();
    private List<String> others = new ArrayList<>();

    /**
     * Returns the empty default until a setter runs. setDomainName(null) replaces that default,
     * and after that this returns null.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Accepts any string, including null or a value with surrounding spaces, exactly as the caller
     * passes it.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getRegistrarName() {
        return registrarName;
    }

    public void setRegistrarName(String registrarName) {
        this.registrarName = registrarName;
    }

    public String getRegistrarWhoisServer() {
        return registrarWhoisServer;
    }

    public void setRegistrarWhoisServer(String registrarWhoisServer) {
        this.registrarWhoisServer = registrarWhoisServer;
    }

    public String getRegistrarUrl() {
        return registrarUrl;
    }

    public void setRegistrarUrl(String registrarUrl) {
        this.registrarUrl = registrarUrl;
    }

    /**
     * Returns the stored Date object, not a copy. Because Date is mutable, a caller that changes
     * it changes this bean too.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that object show up here and in
     * getCreationDateText.
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Text form for display. For example, a Date at epoch millisecond 1999 gives 1970-01-01
     * 00:00:01, with the fraction dropped and the time in UTC whatever the JVM zone. An unset date
     * gives null.
     */
    public String getCreationDateText() {
        return formatDate(creationDate);
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Same rendering as getCreationDateText, applied to the updated date.
     */
    public String getUpdatedDateText() {
        return formatDate(updatedDate);
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Same rendering as getCreationDateText, applied to the expiry date; null while no expiry has
     * been set.
     */
    public String getExpiryDateText() {
        return formatDate(expiryDate);
    }

    public String getDnsSec() {
        return dnsSec;
    }

    public void setDnsSec(String dnsSec) {
        this.dnsSec = dnsSec;
    }

    public String getRegistrantName() {
        return registrantName;
    }

    public void setRegistrantName(String registrantName) {
        this.registrantName = registrantName;
    }

    public String getRegistrantOrganization() {
        return registrantOrganization;
    }

    public void setRegistrantOrganization(String registrantOrganization) {
        this.registrantOrganization = registrantOrganization;
    }

    public String getRegistrantStreet() {
        return registrantStreet;
    }

    public void setRegistrantStreet(String registrantStreet) {
        this.registrantStreet = registrantStreet;
    }

    public String getRegistrantCity() {
        return registrantCity;
    }

    public void setRegistrantCity(String registrantCity) {
        this.registrantCity = registrantCity;
    }

    public String getRegistrantStateProvince() {
        return registrantStateProvince;
    }

    public void setRegistrantStateProvince(String registrantStateProvince) {
        this.registrantStateProvince = registrantStateProvince;
    }

    public String getRegistrantPostalCode() {
        return registrantPostalCode;
    }

    public void setRegistrantPostalCode(String registrantPostalCode) {
        this.registrantPostalCode = registrantPostalCode;
    }

    public String getRegistrantCountry() {
        return registrantCountry;
    }

    public void setRegistrantCountry(String registrantCountry) {
        this.registrantCountry = registrantCountry;
    }

    public String getRegistrantPhone() {
        return registrantPhone;
    }

    public void setRegistrantPhone(String registrantPhone) {
        this.registrantPhone = registrantPhone;
    }

    public String getRegistrantPhoneExt() {
        return registrantPhoneExt;
    }

    public void setRegistrantPhoneExt(String registrantPhoneExt) {
        this.registrantPhoneExt = registrantPhoneExt;
    }

    public String getRegistrantFax() {
        return registrantFax;
    }

    public void setRegistrantFax(String registrantFax) {
        this.registrantFax = registrantFax;
    }

    public String getRegistrantFaxExt() {
        return registrantFaxExt;
    }

    public void setRegistrantFaxExt(String registrantFaxExt) {
        this.registrantFaxExt = registrantFaxExt;
    }

    public String getRegistrantEmail() {
        return registrantEmail;
    }

    public void setRegistrantEmail(String registrantEmail) {
        this.registrantEmail = registrantEmail;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getAdminOrganization() {
        return adminOrganization;
    }

    public void setAdminOrganization(String adminOrganization) {
        this.adminOrganization = adminOrganization;
    }

    public String getAdminStreet() {
        return adminStreet;
    }

    public void setAdminStreet(String adminStreet) {
        this.adminStreet = adminStreet;
    }

    public String getAdminCity() {
        return adminCity;
    }

    public void setAdminCity(String adminCity) {
        this.adminCity = adminCity;
    }

    public String getAdminStateProvince() {
        return adminStateProvince;
    }

    public void setAdminStateProvince(String adminStateProvince) {
        this.adminStateProvince = adminStateProvince;
    }

    public String getAdminPostalCode() {
        return adminPostalCode;
    }

    public void setAdminPostalCode(String adminPostalCode) {
        this.adminPostalCode = adminPostalCode;
    }

    public String getAdminCountry() {
        return adminCountry;
    }

    public void setAdminCountry(String adminCountry) {
        this.adminCountry = adminCountry;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public String getAdminPhoneExt() {
        return adminPhoneExt;
    }

    public void setAdminPhoneExt(String adminPhoneExt) {
        this.adminPhoneExt = adminPhoneExt;
    }

    public String getAdminFax() {
        return adminFax;
    }

    public void setAdminFax(String adminFax) {
        this.adminFax = adminFax;
    }

    public String getAdminFaxExt() {
        return adminFaxExt;
    }

    public void setAdminFaxExt(String adminFaxExt) {
        this.adminFaxExt = adminFaxExt;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public String getTechName() {
        return techName;
    }

    public void setTechName(String techName) {
        this.techName = techName;
    }

    public String getTechOrganization() {
        return techOrganization;
    }

    public void setTechOrganization(String techOrganization) {
        this.techOrganization = techOrganization;
    }

    public String getTechStreet() {
        return techStreet;
    }

    public void setTechStreet(String techStreet) {
        this.techStreet = techStreet;
    }

    public String getTechCity() {
        return techCity;
    }

    public void setTechCity(String techCity) {
        this.techCity = techCity;
    }

    public String getTechStateProvince() {
        return techStateProvince;
    }

    public void setTechStateProvince(String techStateProvince) {
        this.techStateProvince = techStateProvince;
    }

    public String getTechPostalCode() {
        return techPostalCode;
    }

    public void setTechPostalCode(String techPostalCode) {
        this.techPostalCode = techPostalCode;
    }

    public String getTechCountry() {
        return techCountry;
    }

    public void setTechCountry(String techCountry) {
        this.techCountry = techCountry;
    }

    public String getTechPhone() {
        return techPhone;
    }

    public void setTechPhone(String techPhone) {
        this.techPhone = techPhone;
    }

    public String getTechPhoneExt() {
        return techPhoneExt;
    }

    public void setTechPhoneExt(String techPhoneExt) {
        this.techPhoneExt = techPhoneExt;
    }

    public String getTechFax() {
        return techFax;
    }

    public void setTechFax(String techFax) {
        this.techFax = techFax;
    }

    public String getTechFaxExt() {
        return techFaxExt;
    }

    public void setTechFaxExt(String techFaxExt) {
        this.techFaxExt = techFaxExt;
    }

    public String getTechEmail() {
        return techEmail;
    }

    public void setTechEmail(String techEmail) {
        this.techEmail = techEmail;
    }

    public String getBillingName() {
        return billingName;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public String getBillingOrganization() {
        return billingOrganization;
    }

    public void setBillingOrganization(String billingOrganization) {
        this.billingOrganization = billingOrganization;
    }

    public String getBillingStreet() {
        return billingStreet;
    }

    public void setBillingStreet(String billingStreet) {
        this.billingStreet = billingStreet;
    }

    public String getBillingCity() {
        return billingCity;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public String getBillingStateProvince() {
        return billingStateProvince;
    }

    public void setBillingStateProvince(String billingStateProvince) {
        this.billingStateProvince = billingStateProvince;
    }

    public String getBillingPostalCode() {
        return billingPostalCode;
    }

    public void setBillingPostalCode(String billingPostalCode) {
        this.billingPostalCode = billingPostalCode;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public String getBillingPhone() {
        return billingPhone;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public String getBillingPhoneExt() {
        return billingPhoneExt;
    }

    public void setBillingPhoneExt(String billingPhoneExt) {
        this.billingPhoneExt = billingPhoneExt;
    }

    public String getBillingFax() {
        return billingFax;
    }

    public void setBillingFax(String billingFax) {
        this.billingFax = billingFax;
    }

    public String getBillingFaxExt() {
        return billingFaxExt;
    }

    public void setBillingFaxExt(String billingFaxExt) {
        this.billingFaxExt = billingFaxExt;
    }

    public String getBillingEmail() {
        return billingEmail;
    }

    public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    /**
     * Returns the live list, so adding to the result changes this bean. With the initial value it
     * is never null, unless setNameServers was given null.
     */
    public List<String> getNameServers() {
        return nameServers;
    }

    /**
     * Stores the reference, so later changes to the caller's list show up through getNameServers.
     */
    public void setNameServers(List<String> nameServers) {
        this.nameServers = nameServers;
    }

    /**
     * Returns the live list in the order the filler added its lines; being a List, it keeps
     * duplicates.
     */
    public List<String> getOthers() {
        return others;
    }

    /**
     * Replaces the list reference; a null here makes getOthers return null instead of an empty
     * list.
     */
    public void setOthers(List<String> others) {
        this.others = others;
    }

    /**
     * The date as yyyy-MM-dd HH:mm:ss in UTC, the zone WHOIS gives it in; null stays null.
     */
    private static String formatDate(Date date) {
        // A new formatter is built on each call. withZone is needed because an Instant has no year
        // or hour fields of its own, and without a zone formatting this pattern throws
        // UnsupportedTemporalTypeException. Fractions of a second are dropped, not rounded.
        return date == null ? null : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(date.toInstant());
    }

}
