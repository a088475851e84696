/*
 * Edits a node's free-text comments as one wrapped text area plus an add button. The button and
 * the arrival of data with an empty area both call beginNewComment, which appends a heading built
 * from the user name and the current time and leaves the caret after it. update copies stored
 * comments into the area, and getItem wraps the trimmed area text in a new Comments. The
 * components are created in initComponents before the base initComponents runs, so
 * createContentPanel, setEditable and update can rely on them.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.Comments;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class CommentsDialog extends MetaDataDialog<Comments>
{
	// the date format that is applied to the a comment
	// currently the format is "date and time", "short date" and "short time"
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,
	                                                                             DateFormat.SHORT);

	// the user name
	private final String userName;

	// -- BEGIN COMPONENTS --
	// comments add button widget
	private JButton addCommentButton;
	// comments widget
	private BorderedTextComponentPanel<JTextArea> commentsPanel;
	// -- END COMPONENTS --

	CommentsDialog(final Frame parent,
	               final boolean isEdit,
	               final IResourceManager resourceManager,
	               final EntityKey uniqueKey,
	               final boolean canModifyMetadata,
	               final String userName)
	{
		super(parent,
		      isEdit,
		      resourceManager,
		      uniqueKey,
		      canModifyMetadata);

		// Only used as the first argument of the new-comment heading in beginNewComment.
		this.userName = userName;
	}

	@Override
	public void initComponents()
	{
		// -- BEGIN COMPONENTS --
		// create and configure the add comment button and the comments widget
		addCommentButton = new JButton(resourceManager.getString("metaData.comments.addComment"));
		addCommentButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				beginNewComment();
			}
		});

		JTextArea commentsArea = new JTextArea();
		commentsArea.setRows(22);
		commentsArea.setLineWrap(true);
		commentsArea.setWrapStyleWord(true);

		// comments widget
		commentsPanel = new BorderedTextComponentPanel<JTextArea>(commentsArea,
		                                                          3,
		                                                          UIManager.getColor("TextArea.background"),
		                                                          UIManager.getColor("TextField.inactiveBackground"));
		// -- END COMPONENTS --

		super.initComponents();
	}

	/**
	 * Adds a heading for a fresh entry at the end of the existing text and puts the caret and
	 * focus after it, so the user can type at once.
	 */
	private void beginNewComment()
	{
		String now = DATE_FORMAT.format(new Date());

		// Adds a rule line only when text already exists, so an empty area starts with the heading
		// alone, e.g. length 0 gives no leading separator.
		if (commentsPanel.getTextComponent()
		                 .getDocument()
		                 .getLength() > 0)
			commentsPanel.getTextComponent()
			             .append("\n_____________________________\n");

		// The resource string is formatted with the user name as the first argument and the
		// current date and time as the second.
		commentsPanel.getTextComponent()
		             .append(resourceManager.getFormattedString("metaData.comments.newComment",
		                                                        new String[]{userName, now}));

		// The length is read after the append, so it includes the new heading and the caret lands
		// just past it.
		int pos = commentsPanel.getTextComponent()
		                       .getDocument()
		                       .getLength();
		commentsPanel.getTextComponent()
		             .setCaretPosition(pos);

		commentsPanel.getTextComponent()
		             .requestFocusInWindow();

		commentsPanel.getTextComponent()
		             .getCaret()
		             .setVisible(true);
	}

	@Override
	public void dataReceived(Comments existingComments, Comments templateComments)
	{
		super.dataReceived(existingComments, templateComments);

		// Only an empty area gets an automatic heading; stored comments are shown without a new
		// entry until the add button is pressed.
		if (commentsPanel.getTextComponent()
		                 .getDocument()
		                 .getLength() == 0)
		{
			beginNewComment();
		}
	}

	@Override
	void setEditable(final boolean editable)
	{
		super.setEditable(editable);

		// comments components
		commentsPanel.setEditable(editable);
		// The button is disabled along with the area, so a read-only dialog cannot append
		// headings.
		addCommentButton.setEnabled(editable);
	}

	@Override
	public String getTitleKey()
	{
		return "metadata.comments.dialog.title";
	}

	@Override
	String getHeaderDescriptionKey()
	{
		return "metadata.comments.dialog.header.description";
	}

	@Override
	ImageIcon getHeaderImageIcon()
	{
		return Icons.COMMENTS_32;
	}

	@Override
	public JComponent createContentPanel()
	{
		// spec
		final FormLayout layout = new FormLayout("fill:150dlu:grow, right:96dlu");

		// builder
		final PanelBuilder builder = new PanelBuilder(layout);
		final CellConstraints cc = new CellConstraints();
		// A related-components gap row sits above the button row, which holds the button in the
		// right-hand 96dlu column.
		builder.appendRelatedComponentsGapRow();
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(addCommentButton,
		            cc.xy(2,
		                  builder.getRow()));
		builder.nextRow();
		builder.appendRow("2dlu");
		builder.nextRow();
		// comments
		builder.appendRow("pref");
		// The comments panel spans both columns, so it takes the full width of the dialog.
		builder.add(commentsPanel,
		            cc.xyw(1,
		                   builder.getRow(),
		                   builder.getColumnCount()));

		// get the panel
		return builder.getPanel();
	}

	@Override
	void update(final Comments comments)
	{
		if (comments == null)
			throw new IllegalArgumentException();

		// Replaces the whole area text with the stored comments.
		commentsPanel.getTextComponent()
		             .setText(comments.getComments());
	}

	@Override
	Comments getItem()
	{
		// Only leading and trailing whitespace is dropped; an added heading with nothing typed
		// after it is kept in the result.
		return new Comments(commentsPanel.getTextComponent()
		                                 .getText()
		                                 .trim());
	}
}
