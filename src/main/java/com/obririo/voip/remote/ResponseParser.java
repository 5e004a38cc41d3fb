/*
 * Turns the text bodies of remote replies into typed result objects. Every parse method except
 * parseTestResult parses the string with XmlUtils.parseXml, reads named element values below the
 * root (or below a child element, for contact matching), and passes them to the matching result
 * constructor together with the ResultCode and ResultMessage values. The class holds no state
 * besides constant element names, so the parse methods do not depend on one another. Parse errors
 * surface through each method's throws Exception clause.
 */
package com.obririo.voip.remote;

import com.obririo.voip.remote.results.ApptalkLineResult;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetBalanceResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.remote.results.MatchContactResult;
import com.obririo.voip.remote.results.MessagingConfigurationResult;
import com.obririo.voip.remote.results.ValidatePurchaseResult;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.XmlUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseParser {
	/**
	 * Element names used by several parsers below; methods that spell a name inline, such as
	 * "ResultCode", read the same element.
	 */
	public static final String ELEMENT_RESULT_CODE = "ResultCode";
	public static final String ELEMENT_RESULT_MESSAGE = "ResultMessage";
	public static final String ELEMENT_ALIAS = "alias";
	public static final String ELEMENT_LINE = "Line";
	public static final String ELEMENT_LINES = "lines";
	
	/**
	 * Reads only ResultCode and ResultMessage from the root, for calls whose reply carries nothing
	 * else; any parse failure from XmlUtils propagates to the caller.
	 */
	public EmptyResult parseEmptyResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String resultCode = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_CODE);
		String resultMessage = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_MESSAGE);
		
		return new EmptyResult(resultCode, resultMessage);
	}
	
	public EmptyResult parseTestResult(String data) throws Exception {
		// any non-empty response counts as a successful connectivity test
		String resultCode = "FAILED";
		// The raw body becomes the message whether or not the test passes, and no XML parsing is
		// done, so a body that is not XML can still pass.
		String resultMessage = data;
		
		if (Strings.hasContent(data)) resultCode = "SUCCESS";
		
		return new EmptyResult(resultCode, resultMessage);
	}
	
	public LoginResult parseLoginResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String loggedInToken = XmlUtils.stringValueFromPath(root, "loggedInToken");
		String timestamp = XmlUtils.stringValueFromPath(root, "timeStamp");
		String parameters = XmlUtils.stringValueFromPath(root, "parameters");
		String resultCode = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_CODE);
		String resultMessage = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_MESSAGE);
		
		// Holds one entry per distinct function name; if two actions share a function, put keeps
		// the later one.
		Map<String, LoginAction> actions = new HashMap<String, LoginAction>();
		
		// parameters is a comma-separated action list, so "a,b" gives two items, each turned into
		// a LoginAction by createLoginAction; a null value leaves the map empty.
		String[] actionList;
		if (parameters != null)
			actionList = parameters.split(",");
		else
			actionList = new String[0];
		for (String action : actionList) {
			LoginAction loginAction = LoginAction.createLoginAction(action);
			actions.put(loginAction.getFunction(), loginAction );
		}
		
		return new LoginResult(loggedInToken, resultCode, resultMessage, timestamp, actions);
	}
	
	public ValidatePurchaseResult parseValidatePurchaseResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String validateStatus = XmlUtils.stringValueFromPath(root, "ValidateStatus");
		String validateMessage = XmlUtils.stringValueFromPath(root, "ValidateMessage");
		String resultCode = XmlUtils.stringValueFromPath(root, "ResultCode");
		
		// ValidateMessage fills both the validation message and the result message; no
		// ResultMessage element is read here.
		return new ValidatePurchaseResult(validateStatus, validateMessage, resultCode, validateMessage);
	}

	public ApptalkLineResult parseGetLinesResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String resultCode = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_CODE);
		String resultMessage = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_MESSAGE);

		Map<String, String> parameters = new LinkedHashMap<String, String>();
		
		// Collects the root's name/value pairs in document order, then drops the lines container
		// and the two result fields so that parameters keeps only the remaining settings.
		XmlUtils.loadStringValuesFromNodes(root, parameters);
		parameters.remove(ELEMENT_LINES);
		parameters.remove(ELEMENT_RESULT_CODE);
		parameters.remove(ELEMENT_RESULT_MESSAGE);
		
		// getElementsByTagName searches all descendants; only the first lines element found is
		// used, and its Line descendants become the entries.
		NodeList linesNodeList = root.getElementsByTagName(ELEMENT_LINES);

		Map<String, Map<String, String>> lines = new LinkedHashMap<String, Map<String,String>>(); // use order preserving map
		
		if (linesNodeList.getLength() > 0) {
			NodeList lineNodeList =  (( Element ) linesNodeList.item(0) ).getElementsByTagName(ELEMENT_LINE);
			
			for (int i=0 ; i < lineNodeList.getLength() ; i++) {
				Element elem = ( Element ) lineNodeList.item(i);
				
				Map<String, String> line = new LinkedHashMap<String, String>();
				
				XmlUtils.loadStringValuesFromNodes(elem, line);
				
				// lines are keyed by their alias
				Map<String, String> item = line;
				
				// Keyed by each line's alias value. A later line with the same alias replaces the
				// earlier map but keeps its first position, and a line with no alias entry is
				// stored under the null key.
				lines.put(item.get(ELEMENT_ALIAS), item);
			}
		}
		
		// data.hashCode() is the String hash of the whole raw body, widened to long; identical
		// bodies give equal values, though different bodies may collide.
		return new ApptalkLineResult(resultCode, resultMessage, parameters, lines, data.hashCode());
	}

	public MessagingConfigurationResult parseGetMessageConfigurationResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String resultCode = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_CODE);
		String resultMessage = XmlUtils.stringValueFromPath(root, ELEMENT_RESULT_MESSAGE);

		Map<String, String> parameters = new LinkedHashMap<String, String>();
		
		// Uses the same collection as the lines parser: all root values minus the result fields.
		// The map constructor of MessagingConfigurationResult then picks out the keys it knows.
		XmlUtils.loadStringValuesFromNodes(root, parameters);
		parameters.remove(ELEMENT_RESULT_CODE);
		parameters.remove(ELEMENT_RESULT_MESSAGE);
		
		return new MessagingConfigurationResult(resultCode, resultMessage, parameters, data.hashCode());
	}
	
	public GetBalanceResult parseGetBalanceResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String balance = XmlUtils.stringValueFromPath(root, "Balance");
		String currency = XmlUtils.stringValueFromPath(root, "Currency");
		String resultCode = XmlUtils.stringValueFromPath(root, "ResultCode");
		String resultMessage = XmlUtils.stringValueFromPath(root, "ResultMessage");
		
		// Balance and currency stay as the strings read from the response; no number parsing
		// happens here.
		return new GetBalanceResult(balance, currency, resultCode, resultMessage);
	}	

	public GetStoreProductsResult parseGetStoreProductsResult(String data) throws Exception {
		Element root = XmlUtils.parseXml(data);
		String productsListStr = XmlUtils.stringValueFromPath(root, "productsList");
		String resultCode = XmlUtils.stringValueFromPath(root, "ResultCode");
		String resultMessage = XmlUtils.stringValueFromPath(root, "ResultMessage");
		
		return new GetStoreProductsResult(productsListStr, resultCode, resultMessage);
	}

	public MatchContactResult parseMatchContacts(String data) throws Exception {
		// Every value below is read under the MatchContacts2Result child, not directly under the
		// document root.
		Element root = XmlUtils.getChildElement(XmlUtils.parseXml(data), "MatchContacts2Result");
		
		// contactList is expanded by Strings.decompress before the check below sees it.
		String contacts = Strings.decompress(XmlUtils.stringValueFromPath(root, "contactList"));
		
		// see if results are returned in an empty string or with a string 'null' in it..
		if ("null".equals(contacts) || Strings.isEmpty(contacts)) contacts = "{\"contacts\":[]}";
		
		String timestamp = XmlUtils.stringValueFromPath(root, "timestamp");
		
		String resultCode = XmlUtils.stringValueFromPath(root, "ResultCode");
		String resultMessage = XmlUtils.stringValueFromPath(root, "ResultMessage");

		return new MatchContactResult(contacts, timestamp, resultCode, resultMessage);
	}
}
