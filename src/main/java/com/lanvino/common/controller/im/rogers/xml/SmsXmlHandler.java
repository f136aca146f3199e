package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one response, covering a thread list or the messages of a single thread; create
 * a new instance per document because state is never reset.
 */
public class SmsXmlHandler extends DefaultHandler {

	/**
	 * Failure reason, if any. null otherwise.
	 */
	public SmsSyncController.ESmsSyncFailureReason error = null;

	/** This is the tag that we are currently working on */
	private enum EXmlTag {
		SMSTHREADS ,
		SMSTHREAD ,
		SMSMESSAGE,
		MESSAGELIFEINDAYS,
		NUMBEROFTHREADSINACCOUNT ,
		SMSTHREADSUMMARY ,
		MOSTRECENTSMSMESSAGE ,
		TO ,
		FROM ,
		CONTACT ,
		DATE ,
		SUBJECT ,
		BODYSUMMARY ,
		BODYSIZE ,
		DIRECTION ,
		UNKNOWN 
	};
	
    private int mMessagesRequested;
    private int mOffset;
    private int mCount;

    private SmsThreadsParsedResult mSmsThreadsParsedResult;
    private SmsMessagesParsedResult mSmsMessagesParsedResult;

	/** The set of threads that is being build. */
	private ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();
	/** The thread we are working on. null until an SMSThread or SMSThreadSummary is encountered. */
	private SmsThread mWorkingThread = null;
	/** The Message we are working on. Similarly, will be NULL until an SMSMessage or a MostRecentSMSMessage is encountered. */
	private SmsMessage mWorkingMessage = null;
	/** The last tag we encountered. */
	private EXmlTag mWorkingTag = null;
	/** The working buffer for the text of the current tag. */
	private StringBuilder mWorkingBuffer = null;
	/** Stack of enclosing tags that have been started but not ended yet */
	private Stack<EXmlTag> mTags = new Stack<EXmlTag>();


    /** A parser has been instantiated to parse exactly one XML request; */
    /** there are type-specific parameters to which we need a reference to pass further. */
    public SmsXmlHandler(int messagesRequested, int offset, int count ) {
        mMessagesRequested = messagesRequested;
        mOffset = offset;
        mCount = count;
    }

	/**
	 * Matching ignores case, and any unlisted name maps to UNKNOWN so it still gets pushed and
	 * popped like a known tag.
	 */
	private EXmlTag stringToEnum(String tag) {
		return tag.equalsIgnoreCase("contact") ? EXmlTag.CONTACT :
			tag.equalsIgnoreCase("to") ? EXmlTag.TO :
				tag.equalsIgnoreCase("from") ? EXmlTag.FROM :
					tag.equalsIgnoreCase("date") ? EXmlTag.DATE :
						tag.equalsIgnoreCase("subject") ? EXmlTag.SUBJECT :
							tag.equalsIgnoreCase("bodySummary") ? EXmlTag.BODYSUMMARY:
								tag.equalsIgnoreCase("bodySize") ? EXmlTag.BODYSIZE :
									tag.equalsIgnoreCase("direction") ? EXmlTag.DIRECTION :
										tag.equalsIgnoreCase("mostRecentSMSMessage") ? EXmlTag.MOSTRECENTSMSMESSAGE :
											tag.equalsIgnoreCase("SMSThreadSummary") ? EXmlTag.SMSTHREADSUMMARY :
												tag.equalsIgnoreCase("numberOfThreadsInAccount") ? EXmlTag.NUMBEROFTHREADSINACCOUNT :
                                                    tag.equalsIgnoreCase("messageLifeInDays") ? EXmlTag.MESSAGELIFEINDAYS :
                                                        tag.equalsIgnoreCase("SMSMessage") ? EXmlTag.SMSMESSAGE :
                                                            tag.equalsIgnoreCase("SMSThread") ? EXmlTag.SMSTHREAD :
                                                                tag.equalsIgnoreCase("SMSThreads")  ? EXmlTag.SMSTHREADS :
												                                    EXmlTag.UNKNOWN;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		EXmlTag t = stringToEnum(localName);
		// The previous tag becomes the parent of this one; endElement pops it back, which lets
		// CONTACT tell whether it sits inside TO or FROM.
		if(mWorkingTag != null)
			mTags.push(mWorkingTag); // remember the enclosing tag
		switch(t) {
		case SMSTHREADS:	// top marker
            mSmsThreadsParsedResult = new SmsThreadsParsedResult();
			if(attributes.getValue("status")!= null) {
                mSmsThreadsParsedResult.setServerSideSyncCompleted(attributes.getValue("status").trim().equalsIgnoreCase("completed"));
			}
            // Only this exact namespace selects version 2; any other namespace keeps the default
            // of 1.
            if (uri.equalsIgnoreCase("urn:com:rogers:rci:cloe:sms:model:schema:v2")) {
                mSmsThreadsParsedResult.apiVersion = 2;
            }
			break;
		// With a threadId this breaks out; without one it falls through into SMSTHREAD, which
		// checks the same attribute and so takes the single-thread path.
		case SMSTHREADSUMMARY:
			// the threadId may be missing
			if(attributes.getValue("threadId") != null) {
				mWorkingThread = new SmsThread(attributes.getValue("threadId").trim()); 
				break;
			}
        case SMSTHREAD:
            if(attributes.getValue("threadId") != null)
            {
                mWorkingThread = new SmsThread(attributes.getValue("threadId").trim());
                break;
            }
			// no threadId: this is a messages response for a single thread
            mSmsMessagesParsedResult = new SmsMessagesParsedResult();
			mWorkingThread = new SmsThread();
			break;
		case MOSTRECENTSMSMESSAGE:
		case SMSMESSAGE:
				// The messageId attribute is required here; if it is absent the trim call throws
				// and parsing stops.
				mWorkingMessage = new SmsMessage(attributes.getValue("messageId").trim());
			break;
		default:
			break;
		} // end switch
		// The buffer is replaced on every start tag, so text from a parent element before a child
		// begins is lost.
		mWorkingTag = t;
		if(EXmlTag.BODYSUMMARY == t || EXmlTag.SUBJECT == t ) // just a heuristic
			mWorkingBuffer = new StringBuilder(200); // 200 For a good sized text-body. The string-builder will make itself bigger as needed on appends.
		else
			mWorkingBuffer = new StringBuilder(20);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An end tag whose name differs from the working tag is ignored and nothing is popped.
		if(stringToEnum(localName) != mWorkingTag)
			return;	// not the tag we are working on
		switch(mWorkingTag) {
		case SMSTHREADS:	// The top marker
			break;
		case SMSTHREADSUMMARY:
		case SMSTHREAD:
			mThreads.add(mWorkingThread);
			mWorkingThread = null;
			break;
		case MOSTRECENTSMSMESSAGE:
		case SMSMESSAGE:
			// Needs an enclosing thread; a message outside any thread element leaves
			// mWorkingThread null and this throws.
			mWorkingThread.messages.add(mWorkingMessage);
			mWorkingMessage = null;
			break;
		case CONTACT:
			// ah, but which one is this? To or from?
			if(EXmlTag.TO == mTags.peek()) {
				mWorkingMessage.to = mWorkingBuffer.toString();
			} else {
				mWorkingMessage.from = mWorkingBuffer.toString();
			}
			break;
		case DATE:
            mWorkingMessage.date = SmsSyncController.convertDateFromISO8601String(mWorkingBuffer.toString());
			break;
		case SUBJECT:
			mWorkingMessage.subject = mWorkingBuffer.toString();
			break;
		case BODYSUMMARY:
			mWorkingMessage.body = mWorkingBuffer.toString(); // use the preview as the body
			break;
		case DIRECTION:
			// so if it starts with an R it is Received
			if(mWorkingBuffer.charAt(0) == 'R' || mWorkingBuffer.charAt(0) == 'r' ) {
				mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived;
			} else {
				mWorkingMessage.direction = SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionSent;
			}
			break;
		case NUMBEROFTHREADSINACCOUNT:
			// Non-numeric text throws NumberFormatException; this also needs an SMSThreads start
			// tag before it so the result exists.
			mSmsThreadsParsedResult.setThreadCount(Integer.parseInt(mWorkingBuffer.toString()));
			break;
		default:
			break;
		}
		if( ! mTags.isEmpty())
			mWorkingTag = mTags.pop(); // lets set as working tag again
	}

    @Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node over several calls, so text is appended rather than
		// assigned.
		mWorkingBuffer.append(ch, start, length); // simple.
	}

    /**
     * Returns null when no SMSThreads element was seen; otherwise it fills in the paging values
     * and all collected threads.
     */
    public SmsThreadsParsedResult getParsedThreadsResults() {
        if (mSmsThreadsParsedResult != null) {
            mSmsThreadsParsedResult.messagesRequested = mMessagesRequested;
            mSmsThreadsParsedResult.offset = mOffset;
            mSmsThreadsParsedResult.count = mCount;
            mSmsThreadsParsedResult.setThreads(mThreads);
        }
        return mSmsThreadsParsedResult;
    }


    /**
     * Returns null unless a thread without threadId was parsed; only the first collected thread's
     * messages are used.
     */
    public SmsMessagesParsedResult getParsedMessagesResults() {
        if (mSmsMessagesParsedResult != null) {
            mSmsMessagesParsedResult.messagesRequested = mMessagesRequested;
            mSmsMessagesParsedResult.offset = mOffset;
            mSmsMessagesParsedResult.count = mCount;
            if(mThreads.size() > 0) {
                // Thread should only have one collection of messages in parse;
                mSmsMessagesParsedResult.setMessages(mThreads.get(0).messages);
            }
        }
        return mSmsMessagesParsedResult;
    }

}
