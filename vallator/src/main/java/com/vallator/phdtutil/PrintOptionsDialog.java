/*
 * A modal dialog that collects print or preview choices: page scaling, all rows or only selected
 * ones, and summary or detail output. It wraps a JOptionPane that holds three titled radio-button
 * panels and two buttons: Print and Cancel, or Preview and Cancel, as chosen by setType. Pressing
 * a button or closing the window reaches propertyChange, which hides the dialog and records in
 * actionIt whether to go on. Callers call setType, then the blocking setVisible(true), then read
 * actionIt, getMode, printAll and printDetail.
 */
package com.vallator.phdtutil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class PrintOptionsDialog extends JDialog implements ActionListener, PropertyChangeListener {
    
    public enum OptionsType { PrintOptions, PreviewOptions };
    /**
     * Set by propertyChange to true after Print or Preview and to false after Cancel or closing
     * the window; it starts false.
     */
    public boolean actionIt = false;
    private JOptionPane optionPane;
    /**
     * propertyChange compares the pane's value with these strings to tell which button was
     * pressed, so the options arrays must hold these same string objects.
     */
    private String btnString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print");
    private String btnString2 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Cancel");
    private String btnString3 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Preview");
    
    /**
     * This is PrintOptions while init runs, so the pane is first built with Print and Cancel;
     * setType swaps the buttons later.
     */
    PrintOptionsDialog.OptionsType m_type;
    
    public JRadioButton m_onePage;
    public JRadioButton m_widthPage;
    public JRadioButton m_multiPage;
    
    public JRadioButton m_printDetail;
    public JRadioButton m_printSummary;
    public JRadioButton m_printAll;
    public JRadioButton m_printSelected;
    
    public PrintOptionsDialog(Frame aFrame, String title) {
	super(aFrame, true);
	m_type = OptionsType.PrintOptions;
	init(aFrame, title);
	this.pack();
    }
    
    /**
     * Call this before setVisible(true), because the modal dialog blocks the caller until it is
     * hidden. Cancel is always the second button.
     */
    public void setType(OptionsType type) {
	m_type = type;
	Object[] options;
	if (m_type == OptionsType.PrintOptions) {
	    options = new Object[] {btnString1, btnString2};
	} else {
	    options = new Object[] {btnString3, btnString2};
	}
	optionPane.setOptions(options);
    }
    
    private void init(Frame aFrame, String title) { 
	
	// Each group lets only one of its buttons be selected, so each panel gives exactly one answer.
	ButtonGroup scalingGroup = new ButtonGroup();
	ButtonGroup typeGroup = new ButtonGroup();
	ButtonGroup whatGroup = new ButtonGroup();
	
	setTitle(title);
	
	JPanel scalingPanel = new JPanel();
	SpringLayout layout = new SpringLayout();
	scalingPanel.setLayout(layout);
	scalingPanel.setBorder(new TitledBorder(LineBorder.createBlackLineBorder(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_Scaling")));
	
	m_onePage = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_on_one_page"));
	m_onePage.addActionListener(this);
	m_onePage.setSelected(true);
	scalingGroup.add(m_onePage);
	scalingPanel.add(m_onePage);

	m_widthPage = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Fit_width_to_page_(but_allow_rows_to_flow_onto_multiple_pages_if_necessary)"));
	m_widthPage.addActionListener(this);
	scalingGroup.add(m_widthPage);
	scalingPanel.add(m_widthPage);
	
	m_multiPage = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Print_on_as_many_pages_as_necessary"));
	m_multiPage.addActionListener(this);
	scalingGroup.add(m_multiPage);
	scalingPanel.add(m_multiPage);
	
	SpringUtilities.makeCompactGrid(scalingPanel, 3, 1, 6, 6, 6, 6, false, false);
	
	JPanel whatPanel = new JPanel();
	SpringLayout layout2 = new SpringLayout();
	whatPanel.setLayout(layout2);
	whatPanel.setBorder(new TitledBorder(LineBorder.createBlackLineBorder(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("What_To_Print")));
	
	m_printAll = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("All"));
	m_printAll.setSelected(true);
	whatGroup.add(m_printAll);
	whatPanel.add(m_printAll);
	
	m_printSelected = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Selected"));
	m_printSelected.setSelected(true);
	whatGroup.add(m_printSelected);
	whatPanel.add(m_printSelected);
	
	SpringUtilities.makeCompactGrid(whatPanel, 2, 1, 6, 6, 6, 6, false, false);
	
	JPanel typePanel = new JPanel();
	SpringLayout layout3 = new SpringLayout();
	typePanel.setLayout(layout3);
	typePanel.setBorder(new TitledBorder(LineBorder.createBlackLineBorder(), ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Type_of_printing")));
	
	m_printSummary = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Summary"));
	m_printSummary.setSelected(true);
	m_printSummary.addActionListener(this);
	typeGroup.add(m_printSummary);
	typePanel.add(m_printSummary);
	
	m_printDetail = new JRadioButton(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Detail"));
	m_printDetail.addActionListener(this);
	typeGroup.add(m_printDetail);
	typePanel.add(m_printDetail);

	SpringUtilities.makeCompactGrid(typePanel, 2, 1, 6, 6, 6, 6, false, false);
	
	JPanel optPanel = new JPanel();
	SpringLayout layout4 = new SpringLayout();
	optPanel.setLayout(layout4);
	optPanel.add(scalingPanel);
	optPanel.add(whatPanel);
	optPanel.add(typePanel);
	SpringUtilities.makeCompactGrid(optPanel, 3, 1, 6, 6, 6, 6, false, false);
	
	String msgString1 = ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_print_options");
	Object[] array = {msgString1, optPanel};
	Object[] options;
	
	if (m_type == OptionsType.PrintOptions) {
	    options = new Object[] {btnString1, btnString2};
	} else {
	    options = new Object[] {btnString3, btnString2};
	}
	// The prompt text sits above the panel of groups, and options[0] (Print or Preview) is the
	// initially selected button.
	optionPane = new JOptionPane(array,
			JOptionPane.QUESTION_MESSAGE,
			JOptionPane.YES_NO_OPTION,
			null,
			options,
			options[0]);
	
	setContentPane(optionPane);

	// Closing the window does not hide it directly; the listener below sets the pane value to
	// CLOSED_OPTION, and propertyChange handles that like Cancel, leaving actionIt false.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent we) {
	    /*
	     * Instead of directly closing the window,
	     * we're going to change the JOptionPane's
	     * value property.
	     */
		optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
	    }
	});

	// Every time the dialog is shown, focus goes to the All button.
	addComponentListener(new ComponentAdapter() {
		public void componentShown(ComponentEvent ce) {
			m_printAll.requestFocusInWindow();
		}
	});
	
	// From here on, each change of the pane's value, from a button or from the close handler,
	// reaches propertyChange.
	optionPane.addPropertyChangeListener(this);
    }
    
    /**
     * One page gives FIT_PAGE and fit width gives FIT_WIDTH; the remaining button, as many pages
     * as needed, falls through to NORMAL.
     */
    public PhTable.PrintMode getMode() {
	if (m_onePage.isSelected()) {
	    return PhTable.PrintMode.FIT_PAGE;
	}
	if (m_widthPage.isSelected()) {
	    return PhTable.PrintMode.FIT_WIDTH;
	}
	return PhTable.PrintMode.NORMAL;
    }
    
    /**
     * True for Detail in the type group; Summary gives false.
     */
    public boolean printDetail() {
	return m_printDetail.isSelected();
    }
    
    
    /**
     * True for All; Selected gives false.
     */
    public boolean printAll() {
	return m_printAll.isSelected();
    }

    
    public void actionPerformed(ActionEvent e) {
    }
    
    /**
     * Only value changes on this pane are handled, and only while the dialog is showing.
     */
    public void propertyChange(PropertyChangeEvent e) {
	String prop = e.getPropertyName();
	if (this.isVisible() && (e.getSource() == optionPane)
		 && (JOptionPane.VALUE_PROPERTY.equals(prop) ||
				 JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
	    Object value = optionPane.getValue();
	    // The reset below fires its own change with UNINITIALIZED_VALUE; this return ignores it.
	    if (value == JOptionPane.UNINITIALIZED_VALUE) {
		return;
	    }
	    // JOptionPane fires only when the value changes, so the reset lets the same button be
	    // reported again the next time the dialog is shown.
	    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
	    if (btnString1.equals(value) || btnString3.equals(value)) {
		clearAndHide();
		actionIt = true;
	    } else if (btnString2.equals(value)) {
		clearAndHide();
		actionIt = false;
	    } else if (value instanceof Integer) {
		if (((Integer)value).intValue() == JOptionPane.CLOSED_OPTION) {
		    clearAndHide();
		    actionIt = false;
		}
	    }
	}
    }
    
	        /** Hides the dialog. */
    public void clearAndHide() {
	// Hiding the dialog ends the caller's modal setVisible(true).
	setVisible(false);
    }
}
