/*
 * Builds an AnalyticsTreeNode tree from SAX callbacks. Each start tag creates a node and hangs it
 * under the element that is still open. Each end tag climbs back to the parent. Text is stored as
 * template data on the node created last. The first element becomes the root returned by
 * getReportTree, which stays null until a start tag has been seen.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnalyticsXmlHandler extends DefaultHandler {
    private static final String TAG = "AnalyticsXmlHandler"; //$NON-NLS-1$

    private AnalyticsTreeNode mReport;
    private AnalyticsTreeNode mCurrentNode;
    /**
     * The innermost element that is still open; after the root's end tag it becomes null, because
     * the root has no parent.
     */
    private AnalyticsTreeNode mParentNode;

    @Override
    public void startElement(String uri, String lName, String qName, Attributes attrs)
            throws SAXException {
        mCurrentNode = new AnalyticsTreeNode(qName, attrs);

        if (mReport == null) { // it is a root node
            mReport = mCurrentNode;
            mParentNode = mCurrentNode;
        } else {
            mParentNode.addChild(mCurrentNode);
            mParentNode = mCurrentNode;
        }

        super.startElement(uri, lName, qName, attrs);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Climbing to the parent here makes the next start tag attach at the right level of
        // nesting.
        if (mParentNode != null) {
            mParentNode = mParentNode.getParent();
        } else {
            Log.e(TAG, "endElement: unexpected case - error in analytics template."); //$NON-NLS-1$
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // avoid callback about empty string between two tags
        if (length > 0) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(ch, start, length);
            // Trimming drops whitespace between tags, and whitespace-only text is then skipped, so
            // it cannot replace data already stored.
            String templateData = strBuilder.toString().trim();

            if (mCurrentNode != null && !TextUtils.isEmpty(templateData)) {
                // fill current node with template data
                // specified by its parent node
                mCurrentNode.setTemplateData(templateData);
            }
        }

        super.characters(ch, start, length);
    }

    public AnalyticsTreeNode getReportTree() {
        return mReport;
    }
}
