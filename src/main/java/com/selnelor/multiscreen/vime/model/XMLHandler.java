/*
 * SAX handler that builds one Action from an XML message. An action element creates the Action
 * from its decoded id attribute. A response element sets the response flag and id. Each argument
 * element creates an Argument whose text is converted by its type attribute and appended at the
 * closing tag. Text is accumulated across characters calls in myString, which is reset at each
 * start tag and after each argument. getAction returns the result once parsing ends.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLHandler extends DefaultHandler{
    
    String TAG = "SaxVirtualIMEClientParser";
    /**
     * Replaced at each action start tag, so with several action elements the last one wins; null
     * until the first.
     */
    private Action action;
    Argument argument = null;
    /**
     * Reset at every start tag, so only text after the most recently opened element is kept.
     */
    String myString = null;
    
    public Action getAction () {
        return action;
    }
    public void startDocument () {
        try {
            super.startDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void endDocument() throws SAXException{
        super.endDocument();
        
    }
    public void startElement( String uri, 
            String localName, 
            String qName, 
            Attributes attributes) throws SAXException{   

            super.startElement(uri, localName, qName, attributes);         
            Log.v(TAG, "startElement localName="+localName);
            myString = null;
            if ("action".equals(localName)) {
                    action = new Action();
                    // Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal, so
                    // "16", "0x10" and "020" all give 16.
                    action.setId(Integer.decode(attributes.getValue("id")));  
                    Log.v(TAG, "id="+action.id);
            } else if ("response".equals(localName)) {
                Log.v("SaxVirtualIMEClient", "setResponseFlag="+attributes.getValue("responseFlag"));
                // A response element must come after an action start tag; otherwise action is null
                // and this throws.
                action.setResponseFlag(attributes.getValue("responseFlag"));
                Log.v("SaxVirtualIMEClient", "setResponseId="+Integer.decode(attributes.getValue("responseId")));
                action.setResponseId(Integer.decode(attributes.getValue("responseId")));
            } else if ("argument".equals(localName)) {
                argument = new Argument();
                // The "name" attribute becomes the argument key.
                argument.setKey(attributes.getValue("name"));
                argument.setType(attributes.getValue("type"));
                Log.v(TAG, "startElement type="+attributes.getValue("type"));
                Log.v(TAG, "startElement key="+attributes.getValue("name"));
                
            }
    }
    
    
    public void characters(char[] ch, int start, int length) throws SAXException{
        super.characters(ch, start, length);
        if (myString == null) {
            // The parser may deliver one text node in several calls, so the pieces are
            // concatenated.
            myString = String.valueOf(ch , start , length);
            
        } else {
            myString = myString + String.valueOf( ch , start , length);   
            
        }
    }
    
    public void endElement(String uri, String localName, String qName )
    throws SAXException{
         super.endElement(uri, localName, qName);
              Log.v(TAG, "endElement="+localName);
             
              // Only argument end tags produce values; other elements just reset nothing here.
              if (localName.equals("argument")) {
                  Log.v(TAG, "getType="+argument.getType());
                  if (argument.getType().equals("int"))  {
                      // An empty element leaves myString null, and the numeric constructors then
                      // throw NumberFormatException.
                      Integer mInteger = new Integer(myString);
                      argument.setValue(mInteger);
                   }else if (argument.getType().equals("short")) {
                          Short mShort = new Short(myString);
                          argument.setValue(mShort);
                  }else if (argument.getType().equals("byte")) {
                          Byte mByte = new Byte(myString);
                          argument.setValue(mByte);
                  }else if (argument.getType().equals("long")) {
                          Long mLong = new Long(myString);
                          argument.setValue(mLong);
                  }else if (argument.getType().equals("float")) {
                          Float mFloat = new Float(myString);
                          argument.setValue(mFloat);
                  }else if (argument.getType().equals("double")) {
                          Double mDouble = new Double(myString);
                          argument.setValue(mDouble);
                  }else if (argument.getType().equals("boolean")) {
                          // Boolean(String) gives true only for "true" in any case; any other text
                          // gives false.
                          Boolean mBoolean = new Boolean(myString);
                          argument.setValue(mBoolean);
                  }else if (argument.getType().equals("Date")) { // 需要分析数据库格式 没处理
                          // Uses the deprecated Date(String) parser on the raw text.
                          java.util.Date mDate = new java.util.Date(myString);
                          argument.setValue(mDate);
                  }else if (argument.getType().equals("String")) {
                      myString =  SpecialCharUtil.getSpecialChar (myString);
                      Log.e(TAG, "after mString="+myString);
                      argument.setValue(myString);
                  }
                  // Cleared so this argument's text cannot carry into the next one.
                  this.myString = null;
                  action.addArgument(argument);  
              }
         }
    }
