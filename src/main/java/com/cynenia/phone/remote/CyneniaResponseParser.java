/*
 * Converts XML response bodies from the remote service into typed result objects. Each method
 * parses the text into a DOM root with XmlUtils, reads the common ResultCode and ResultMessage
 * children plus its own fields, and builds one result. Any Exception raised while parsing or
 * reading fields is logged and turned into a result whose code is "FAILED" and whose message is
 * the exception's message. Callers therefore get a result object instead of an exception and must
 * check the code. The methods keep no state of their own.
 */
package com.cynenia.phone.remote;

import com.obririo.voip.remote.ResponseParser;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.XmlUtils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.remote.results.AccountStatusResult;
import com.cynenia.phone.remote.results.ArrayOfStrings;
import com.cynenia.phone.remote.results.FetchRecentActivitiesResult;
import com.cynenia.phone.remote.results.RegisterPrivateNumberResult;
import com.cynenia.phone.remote.results.ValidatePrivateNumberResult;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

import java.util.List;

import org.w3c.dom.Element;

public class CyneniaResponseParser extends ResponseParser
{
	private static final String TAG = CyneniaResponseParser.class.getSimpleName();
	
	public CyneniaResponseParser()
	{
		super();
	}
	
	public ArrayOfStrings parseArrayOfStringsResult(String xmlString)
	{
		ArrayOfStrings result;
		try 
		{
			// A malformed body makes this throw, which lands in the catch below and yields the
			// FAILED result.
			Element rootElement = XmlUtils.parseXml(xmlString);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");

			Element prefixNode = XmlUtils.getChildElement(rootElement, "items");
			// A missing items element leaves the list null rather than empty, so ArrayOfStrings
			// may carry null; only string children of items are collected.
			List<String> arrayAsList = null;
			if (prefixNode != null)
			{
				arrayAsList = XmlUtils.extractStringArray(prefixNode, "string");
			}
			result = new ArrayOfStrings(resultCode, resultMessage, arrayAsList);
		}
		catch (Exception e)
		{
			// Logged at wtf level here and in the subscription parser, while the other four
			// parsers log failures at error level.
			PtLog.wtf(TAG, e);
			result = new ArrayOfStrings("FAILED", e.getMessage());
		}
		return (result);
	}

	public FetchRecentActivitiesResult parseRecentActivitiesRecords(String xmlString)
	{
		FetchRecentActivitiesResult result;
		try 
		{
			Element rootElement = XmlUtils.parseXml(xmlString);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");
			String decCompressedList = XmlUtils.stringValueFromPath(rootElement, "recentActivityList");
			// The list arrives in compressed text form and is decompressed before it is stored. If
			// decompression throws, the whole result becomes FAILED, and the code and message
			// already read are discarded.
			String decompressedData = Strings.decompress(decCompressedList);
			// The timestamp element is what gets stored as the master id.
			String masterId = XmlUtils.stringValueFromPath(rootElement, "timestamp");
			result = new FetchRecentActivitiesResult(decompressedData, masterId, resultCode, resultMessage);
		}
		catch (Exception e)
		{
			PtLog.error(TAG, e);
			result = new FetchRecentActivitiesResult(null, null, "FAILED", e.getMessage());
		}
		return (result);
	}

	public AccountStatusResult parseAccountStatusResult(String xmlString)
	{
		AccountStatusResult result;
		try 
		{
			Element rootElement = XmlUtils.parseXml(xmlString);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");
			String statusString = XmlUtils.stringValueFromPath(rootElement, "Status");
			// Used when the status is missing or not a number
			int status = 0xfff0; 
			if (statusString != null)
			{
				try
				{
					// Integer.parseInt accepts only an optional sign and decimal digits. For
					// example, "3" gives 3, while "abc" throws, is logged at info level and leaves
					// status at 0xfff0; the rest of the result is still built.
					status = Integer.parseInt(statusString);
				}
				catch (NumberFormatException e)
				{
					PtLog.info(TAG, "Failed to parse status code string");
				}
			}
			String statusMessage = XmlUtils.stringValueFromPath(rootElement, "StatusMessage");
			result = new AccountStatusResult(status, statusMessage, resultCode, resultMessage);
		}
		catch (Exception e)
		{
			PtLog.error(TAG, e);
			// Failure goes through the two-argument constructor, so the status value is whatever
			// that constructor sets.
			result = new AccountStatusResult("FAILED", e.getMessage());
		}
		return (result);
	}

	public ValidateSubscriptionResult parseValidateSubscriptionResult(String xmlString)
	{
		ValidateSubscriptionResult result;
		try
		{
			Element rootElement = XmlUtils.parseXml(xmlString);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");
			// Both validation fields are kept as raw strings; unlike the account status above,
			// ValidateStatus is not converted to a number here.
			String validateStatus = XmlUtils.stringValueFromPath(rootElement, "ValidateStatus");
			String validateMessage = XmlUtils.stringValueFromPath(rootElement, "ValidateMessage");
			result = new ValidateSubscriptionResult(validateStatus, validateMessage, resultCode, resultMessage);
		}
		catch (Exception e)
		{
			PtLog.wtf(TAG, e);
			result = new ValidateSubscriptionResult(null, null, "FAILED", e.getMessage());
		}
		return result;
	}

	public RegisterPrivateNumberResult parsePrivateNumberResult(String data)
	{
		RegisterPrivateNumberResult result;
		try
		{
			Element rootElement = XmlUtils.parseXml(data);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");
			// XML element names are case-sensitive, so this lower-case privateNumberRecord lookup
			// must match the response exactly; the result fields use capitalized names.
			String privateNumberRecord = XmlUtils.stringValueFromPath(rootElement, "privateNumberRecord");
			result = new RegisterPrivateNumberResult(privateNumberRecord, resultCode, resultMessage);
		}
		catch (Exception e)
		{
			PtLog.error(TAG, e);
			result = new RegisterPrivateNumberResult(null, "FAILED", e.getMessage());
		}
		return result;
	}

	public ValidatePrivateNumberResult parseValidateNumberResult(String data)
	{
		ValidatePrivateNumberResult result;
		try
		{
			Element rootElement = XmlUtils.parseXml(data);
			String resultCode = XmlUtils.stringValueFromPath(rootElement, "ResultCode");
			String resultMessage = XmlUtils.stringValueFromPath(rootElement, "ResultMessage");
			// On failure the authorization code is null, so a caller must check the result code
			// before using it.
			String authorizationCode = XmlUtils.stringValueFromPath(rootElement, "AuthorizationCode");
			result = new ValidatePrivateNumberResult(authorizationCode, resultCode, resultMessage);
		}
		catch (Exception e)
		{
			PtLog.error(TAG, e);
			result = new ValidatePrivateNumberResult(null, "FAILED", e.getMessage());
		}
		return result;
	}
}
