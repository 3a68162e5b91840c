package com.vallator.phdtclient;

import com.vallator.phdtutil.CriteriaLayoutPanel;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

//*********************************************************************************************
// IfThenPanel
//
// Panel holding a criteria layout with buttons to add and remove criteria.
//
//*********************************************************************************************

class IfThenPanel extends JPanel
{
   // the parent frame
   PhDTInternalFrame m_frame;

   // panel containing criteria layout panels
   CriteriaLayoutPanel m_criteriaLayout;

   /**
    * These buttons keep the criteria count between 1 and 7. Their enabled state is only updated in
    * addCriteria and fewerCriteria.
    */
   JButton m_moreCriteriaButton;
   JButton m_fewerCriteriaButton;

   // panel containing this panel
   JPanel m_parentPanel;

   //*******************************************************************************
   // IfThenPanel
   //
   // Constructor that creates a panel to go in the
   // IfThenFrame.
   //
   // Inputs:
   //      frame : PhDTInternalFrame - reference to containing frame
   //      parent : JPanel - reference to panel containing this panel
   //      criteriaLayout : CriteriaLayoutPanel - contains criteria panels
   //
   // Returns:
   //******************************************************************************
   public IfThenPanel( PhDTInternalFrame frame, JPanel parentPanel, CriteriaLayoutPanel criteriaLayout )
   {
      // BorderLayout puts the criteria in CENTER and the button row in SOUTH. The criteria get all
      // the spare room.
      super( new BorderLayout() );

      m_frame = frame;
      m_parentPanel = parentPanel;

      // add criteria layout panel
      m_criteriaLayout = criteriaLayout;
      // The layout panel is shared with the caller, not copied. This panel also registers m_frame
      // as its change listener.
      add( m_criteriaLayout, BorderLayout.CENTER );

      // add controls at bottom
      initBottom();

      // receive changes to criteria from this component
      criteriaLayout.addPhChangeListener( m_frame );
   }

   //******************************************************************************
   // getCriteriaLayout
   //
   // used to access all the criteria panels.
   //
   // Inputs: n/a
   //
   // Returns: CriteriaLayoutPanel
   //
   //******************************************************************************
   public CriteriaLayoutPanel getCriteriaLayout()
   {
      return m_criteriaLayout;
   }

   //*******************************************************************************
   // initBottom
   //
   // This function adds controls to the bottom of the panel used to add
   // criteria.
   //
   // Inputs: n/a
   //
   // Returns:
   //******************************************************************************
   protected void initBottom()
   {
      JPanel l_bottomPanel = new JPanel();

      // buttons to add/remove criteria
      m_moreCriteriaButton = new JButton( new MoreAction( this ) );
      m_fewerCriteriaButton = new JButton( new FewerAction( this ) );

      // Fewer starts disabled. It is only enabled once addCriteria sees more than one filter.
      m_fewerCriteriaButton.setEnabled( false );

      l_bottomPanel.add( m_moreCriteriaButton );
      l_bottomPanel.add( m_fewerCriteriaButton );

      // add button panel to own bottom
      add( l_bottomPanel, BorderLayout.SOUTH );

   }   // end initBottom

   //*******************************************************************************
   // addCriteria
   //
   // This function is used to add a new criteria to the bottom of the layout
   // panel.
   //
   // Inputs:
   //
   // Returns:
   //******************************************************************************
   void addCriteria()
   {
      // force re-layout
      invalidate();

      // The criteria is added before the count is checked, so the button states reflect the new
      // count.
      m_criteriaLayout.addCriteria();

      // must be at least one criteria
      if( m_criteriaLayout.filterCount() > 1 )
      {
         m_fewerCriteriaButton.setEnabled( true );
      }

      // must be not more than 7 criteria
      if( m_criteriaLayout.filterCount() >= 7 )
      {
         // At 7 filters More is disabled, so the buttons cannot take the count past 7.
         m_moreCriteriaButton.setEnabled( false );
      }

      // do the re-layout
      m_criteriaLayout.doCriteriaLayout();

      // make frame tight around criteria

      SpringUtilities.makeCompactGrid( m_parentPanel, 2, 1, // rows, cols
                                       6, 6, // initX, initY
                                       6, 6, // xPad, yPad
                                       false, false );

      // The parent is laid out as a 2-row, 1-column grid with 6-pixel origin and padding. Repaint
      // comes after the grid is rebuilt, so stale sizes are not drawn.
      m_parentPanel.repaint();

      // validate frame
      m_frame.revalidate();

   }   // end addCriteria

   //*******************************************************************************
   // fewerCriteria
   //
   // This function is used to remove a criteria from the bottom of the layout
   // panel. Note there must be at least one criteria.
   //
   // Inputs:
   //
   // Returns:
   //******************************************************************************
   void fewerCriteria()
   {
      // force re-layout
      invalidate();

      // remove criteria from container panel
      m_criteriaLayout.removeCriteria();

      // must be at least one criteria
      if( m_criteriaLayout.filterCount() == 1 )
      {
         // At one filter Fewer is disabled, so removal never empties the layout.
         m_fewerCriteriaButton.setEnabled( false );
      }

      // must be not more than 7 criteria
      if( m_criteriaLayout.filterCount() < 7 )
      {
         // Any count below 7 re-enables More, including after removing from the maximum.
         m_moreCriteriaButton.setEnabled( true );
      }

      // do the re-layout
      m_criteriaLayout.doCriteriaLayout();

      // make frame tight around criteria

      SpringUtilities.makeCompactGrid( m_parentPanel, 2, 1, // rows, cols
                                       6, 6, // initX, initY
                                       6, 6, // xPad, yPad
                                       false, false );

      m_parentPanel.repaint();

      // validate frame
      m_frame.revalidate();


   }   // end fewerCriteria


   //*************************************************************************************
   // MoreAction
   //
   // inner class used to add more criteria
   //
   //*************************************************************************************
   class MoreAction extends AbstractAction
   {
      /**
       * This shadows the outer m_frame. It holds the owning IfThenPanel, not the internal frame.
       */
      IfThenPanel m_frame;

      /**
       * Create a moreAction button.
       */
      public MoreAction( IfThenPanel p_frame )
      {
         // The button text comes from the "More" key in TextResources.
         super( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "More" ) );
         m_frame = p_frame;
      }

      /**
       * Adds a criteria to the panel.
       */
      public void actionPerformed( ActionEvent e )
      {
         // This runs addCriteria on the panel passed in at construction, which keeps the count
         // checks in one place.
         m_frame.addCriteria();
      }
   }

   //*************************************************************************************
   // FewerAction
   //
   // inner class used to remove criteria
   //
   //*************************************************************************************
   class FewerAction extends AbstractAction
   {
      /**
       * This shadows the outer m_frame. It holds the owning IfThenPanel.
       */
      IfThenPanel m_frame;

      /**
       * Create a fewerAction button.
       */
      public FewerAction( IfThenPanel p_frame )
      {
         // The button text comes from the "Fewer" key in TextResources.
         super( ResourceBundle.getBundle( "com/vallator/phdtutil/TextResources" ).getString( "Fewer" ) );
         m_frame = p_frame;
      }

      /**
       * Removes a criteria from the panel.
       */
      public void actionPerformed( ActionEvent e )
      {
         m_frame.fewerCriteria();
      }
   }

}   // end IfThenPanel
