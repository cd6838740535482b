/*
 * Mutable holder for eleven PaginationResponse values, one per category of heap finding, plus a
 * message, a status flag, a graph URL and error details. Callers fill it through setters and read
 * it back through getters. No value is checked or derived: each setter stores its argument as
 * given, null included, and each getter returns the stored reference, so changes to a returned
 * PaginationResponse also show up here.
 */
package com.renvalor.heaphero.entity.superpower;

import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.entity.ErrorData;

public class SuperPowerResponse {

	/**
	 * Like the ten PaginationResponse fields that follow, this stays null until its setter is
	 * called, so readers must handle a missing category.
	 */
	private PaginationResponse statistics;

	private PaginationResponse duplicateString;

	private PaginationResponse duplicateObject;

	private PaginationResponse duplicatePrimitiveArray;

	private PaginationResponse inefficientCollection;

	private PaginationResponse inefficientObjectArray;

	private PaginationResponse inefficientPrimitiveArray;

	private PaginationResponse objectHeader;

	private PaginationResponse boxedNumber;

	private PaginationResponse objectWaitingForFinalization;

	private PaginationResponse heapSetting;

	/**
	 * Plain text with no format enforced here; it stays null until set.
	 */
	private String message;

	/**
	 * Primitive, so an instance that was never given a status reads as false, the same as one
	 * explicitly set to false.
	 */
	private boolean status;

	/**
	 * Stored exactly as passed; nothing here checks that it forms a valid URL.
	 */
	private String graphURL;

	/**
	 * Null unless setErrorData is called; it is kept separate from message and status, so the
	 * three can disagree.
	 */
	private ErrorData errorData;

	public PaginationResponse getStatistics() {
		return statistics;
	}

	public void setStatistics(PaginationResponse statistics) {
		this.statistics = statistics;
	}

	public PaginationResponse getDuplicateString() {
		return duplicateString;
	}

	public void setDuplicateString(PaginationResponse duplicateString) {
		this.duplicateString = duplicateString;
	}

	public PaginationResponse getDuplicateObject() {
		return duplicateObject;
	}

	public void setDuplicateObject(PaginationResponse duplicateObject) {
		this.duplicateObject = duplicateObject;
	}

	public PaginationResponse getDuplicatePrimitiveArray() {
		return duplicatePrimitiveArray;
	}

	public void setDuplicatePrimitiveArray(PaginationResponse duplicatePrimitiveArray) {
		this.duplicatePrimitiveArray = duplicatePrimitiveArray;
	}

	public PaginationResponse getInefficientCollection() {
		return inefficientCollection;
	}

	public void setInefficientCollection(PaginationResponse inefficientCollection) {
		this.inefficientCollection = inefficientCollection;
	}

	public PaginationResponse getInefficientObjectArray() {
		return inefficientObjectArray;
	}

	public void setInefficientObjectArray(PaginationResponse inefficientObjectArray) {
		this.inefficientObjectArray = inefficientObjectArray;
	}

	public PaginationResponse getInefficientPrimitiveArray() {
		return inefficientPrimitiveArray;
	}

	public void setInefficientPrimitiveArray(PaginationResponse inefficientPrimitiveArray) {
		this.inefficientPrimitiveArray = inefficientPrimitiveArray;
	}

	public PaginationResponse getObjectHeader() {
		return objectHeader;
	}

	public void setObjectHeader(PaginationResponse objectHeader) {
		this.objectHeader = objectHeader;
	}

	public PaginationResponse getBoxedNumber() {
		return boxedNumber;
	}

	public void setBoxedNumber(PaginationResponse boxedNumber) {
		this.boxedNumber = boxedNumber;
	}

	public PaginationResponse getObjectWaitingForFinalization() {
		return objectWaitingForFinalization;
	}

	public void setObjectWaitingForFinalization(PaginationResponse objectWaitingForFinalization) {
		this.objectWaitingForFinalization = objectWaitingForFinalization;
	}

	public PaginationResponse getHeapSetting() {
		return heapSetting;
	}

	public void setHeapSetting(PaginationResponse heapSetting) {
		this.heapSetting = heapSetting;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns the primitive flag, so the result is never null, even before setStatus runs.
	 */
	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getGraphURL() {
		return graphURL;
	}

	public void setGraphURL(String graphURL) {
		this.graphURL = graphURL;
	}

	public ErrorData getErrorData() {
		return errorData;
	}

	/**
	 * Replaces any earlier value; passing null clears it.
	 */
	public void setErrorData(ErrorData errorData) {
		this.errorData = errorData;
	}
}
