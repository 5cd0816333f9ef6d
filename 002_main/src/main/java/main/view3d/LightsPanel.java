package main.view3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.ViewFactory;
import main.YDialogs;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/** The lights of the 3D view: one LightEditor tab per light of ViewFactory.get_lights(), a
 *  preview shared by the editors (showing the light of the selected tab) and a button for a
 *  new light. Tabs follow the lights being added and removed.
 */
public class LightsPanel
extends
  JPanel
implements
  YObserverWantsAWTThread
{

  private final LightSettings _lights;
  private final LightEditor3D _preview;
  private final JTabbedPane _tabs = new JTabbedPane();

  public LightsPanel()
  {
    _lights = ViewFactory.get_instance().get_lights();
    setLayout(new BorderLayout());
    _preview = new LightEditor3D(null);
    _preview.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Direction settings and preview", TitledBorder.CENTER, TitledBorder.TOP));
    add(_tabs, BorderLayout.CENTER);
    JButton jb_new = new JButton("new light");
    jb_new.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        YDialogs.light_dialog(null);
      }
    });
    // The preview goes below the editors, whose two panels take the whole width.
    JPanel south = new JPanel();
    south.add(_preview);
    south.add(jb_new);
    add(south, BorderLayout.SOUTH);

    _tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e)
      {
        Component c = _tabs.getSelectedComponent();
        if (c instanceof LightEditor)
          ((LightEditor) c).set_editor_3d(_preview);
      }
    });
    for (LightModel m : _lights.values())
      add_editor(m);
    _lights.addObserver(this, "LightsPanel()");
  }

  private void add_editor(LightModel m)
  {
    _tabs.addTab(m.get_name(), new LightEditor(m, _preview));
    _tabs.setSelectedIndex(_tabs.getTabCount() - 1);
  }

  private void rem_editor(LightModel m)
  {
    for (int i = 0; i < _tabs.getTabCount(); i++)
    {
      LightEditor le = (LightEditor) _tabs.getComponentAt(i);
      if (le._model == m)
      {
        // Removing the tab selects another one, whose editor takes over the preview.
        _tabs.removeTabAt(i);
        break;
      }
    }
    if (_tabs.getTabCount() == 0)
      _preview.set_model(null);
  }

  public void update(YObservable o, Message m)
  {
    if (m._type == LightSettings.M_LIGHT_ADDED)
    {
      add_editor((LightModel) m._obj);
    }
    else if (m._type == LightSettings.M_LIGHT_REMOVED)
    {
      rem_editor((LightModel) m._obj);
    }
    else if (m._type == LightSettings.M_LIGHTS_CLEARED)
    {
      _tabs.removeAll();
      _preview.set_model(null);
    }
  }

}
