// Stand-in for the host platform's API: plays the host's user-service engine for one service opened on one
// selection, and gives its pages as HTML text.
package com.orchestranetworks.userservice;

import com.onwbp.adaptation.Adaptation;
import com.onwbp.adaptation.AdaptationTable;
import com.orchestranetworks.instance.Repository;
import com.orchestranetworks.instance.ValueContextForInputValidation;
import com.orchestranetworks.schema.Path;
import com.orchestranetworks.schema.SchemaNode;
import com.orchestranetworks.service.OperationException;
import com.orchestranetworks.service.ProcedureResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserServiceRunner<S> implements UserServiceSetupObjectContext<S>, UserServiceObjectContextBuilder,
    UserServiceSetupDisplayContext<S>, UserServiceDisplayConfigurator, UserServicePaneContext, UserServicePaneWriter,
    UserServiceEventContext, UserServiceProcessEventOutcomeContext<S>, UserServiceValidateContext<S>
{
  private final Repository repository;
  private final S selection;
  private final UserService<S> service;
  private final Map<ObjectKey, AdaptationTable> tables = new HashMap<ObjectKey, AdaptationTable>();
  private final Map<ObjectKey, Adaptation> records = new HashMap<ObjectKey, Adaptation>();
  private final Map<ObjectKey, Map<String, Object>> values = new HashMap<ObjectKey, Map<String, Object>>();
  private final Map<String, Object> typed = new HashMap<String, Object>();
  private final Map<String, UserServiceButton> buttons = new LinkedHashMap<String, UserServiceButton>();
  private final List<String> errors = new ArrayList<String>();
  private UserServicePane content;
  private ObjectKey currentObject;
  private StringBuilder page;

  public UserServiceRunner(Repository pRepository, S pSelection, UserService<S> pService)
  {
    this.repository = pRepository;
    this.selection = pSelection;
    this.service = pService;
    pService.setupObjectContext(this, this);
  }

  // The current step's page
  public String display()
  {
    content = null;
    buttons.clear();
    service.setupDisplay(this, this);
    page = new StringBuilder();
    for (String error : errors)
    {
      page.append("<p class='error'>").append(error).append("</p>\n");
    }
    if (content != null)
    {
      content.writePane(this, this);
    }
    for (String label : buttons.keySet())
    {
      page.append("\n<button>").append(label).append("</button>");
    }
    return page.toString();
  }

  // Types a value into a form row's field of the current object
  public void type(Path pField, String pValue)
  {
    typed.put(pField.format(), pValue);
  }

  // Presses a button of the page: the typed values are applied and checked, then the button's event is processed
  public String press(String pLabel)
  {
    values.get(currentObject).putAll(typed);
    typed.clear();
    errors.clear();
    service.validate(this);
    if (errors.isEmpty())
    {
      service.processEventOutcome(this, buttons.get(pLabel).event.processEvent(this));
    }
    return display();
  }

  public Repository getRepository()
  {
    return repository;
  }

  public S getEntitySelection()
  {
    return selection;
  }

  public void registerNewRecord(ObjectKey pKey, AdaptationTable pTable)
  {
    tables.put(pKey, pTable);
    values.put(pKey, new HashMap<String, Object>());
  }

  public void registerRecordOrDataSet(ObjectKey pKey, Adaptation pRecord)
  {
    registerNewRecord(pKey, pRecord.getContainerTable());
    records.put(pKey, pRecord);
    for (SchemaNode field : pRecord.getContainerTable().getTableNode().getTableOccurrenceRootNode().getNodeChildren())
    {
      Path path = Path.parse("." + field.getPathInAdaptation().format());
      values.get(pKey).put(path.format(), pRecord.get(path));
    }
  }

  public void setContent(UserServicePane pPane)
  {
    content = pPane;
  }

  public void setLeftButtons(UserServiceButton... pButtons)
  {
    for (UserServiceButton button : pButtons)
    {
      buttons.put(button.label, button);
    }
  }

  /**
   * Unlike the host, which puts these at the right of the button bar, this stub adds them to the
   * same label-keyed map as the left buttons, so only the order of calls sets where they appear on
   * the page.
   */
  public void setRightButtons(UserServiceButton... pButtons)
  {
    setLeftButtons(pButtons);
  }

  public UserServiceButton newCloseButton()
  {
    return new UserServiceButton("Close", null);
  }

  public UserServiceButton newNextButton(UserServiceEvent pEvent)
  {
    return new UserServiceButton("Next", pEvent);
  }

  public void setCurrentObject(ObjectKey pKey)
  {
    currentObject = pKey;
  }

  public void startTableFormRow()
  {
    page.append("<table>\n");
  }

  public void addFormRow(Path pField)
  {
    Object value = values.get(currentObject).get(pField.format());
    page.append("<tr><td>").append(pField.getLastStep().format()).append("</td><td><input name='")
        .append(pField.format()).append("' value='").append(value == null ? "" : value).append("'/></td></tr>\n");
  }

  public void endTableFormRow()
  {
    page.append("</table>\n");
  }

  public void add(String pHtml)
  {
    page.append(pHtml);
  }

  // Creates the registered new record, or updates the registered one
  public ProcedureResult save(ObjectKey pKey)
  {
    try
    {
      records.put(pKey, tables.get(pKey).save(records.get(pKey), values.get(pKey)));
      return new ProcedureResult(null);
    }
    catch (OperationException ex)
    {
      errors.add(ex.getMessage());
      return new ProcedureResult(ex);
    }
  }

  public ValueContextForInputValidation getValueContext(ObjectKey pKey)
  {
    return getValueContext(pKey, null);
  }

  public ValueContextForInputValidation getValueContext(final ObjectKey pKey, final Path pField)
  {
    return new ValueContextForInputValidation()
    {
      public Object getValue(Path pPath)
      {
        return values.get(pKey).get(pPath.format());
      }

      public void setNewValue(Object pValue)
      {
        values.get(pKey).put(pField.format(), pValue);
      }
    };
  }

  public void addError(String pMessage)
  {
    errors.add(pMessage);
  }
}
