package mapy;

import graphics.GList;
import graphics.SplashScreen;
import graphics.TextDialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import util.Data;
import util.Event;
import util.EventHandler;
import util.News;
import util.UpdateNews;

/**
 * MIDlet Mapy
 */
public class Mapy extends MIDlet implements CommandListener,Runnable,EventHandler {
  
  /** Nazev aplikace */
  public static final String app_name="Mapy";
  
  /** Tituly polozek hlavniho menu */
  private final String [] menu_items={"Hledat ulici (obec)",
    "Ulo\u017eené lokace","Novinky","O aplikaci"};
  
  /** Titulek hlavniho menu */
  private final String menu_title="Mapy v hrsti";
  
  /** Zaklad URL pro pozadavky na server */
  public static final String baseURL="http://maps.example/jport2-1.php?";
  
  /** Displej aplikacie */
  private Display display;
  
  /** View pro mapy */
  private MapView map_view;
  
  /** Hlavni menu */
  private GList menu;
  
  /** Menu s novinkami */
  private GList news;
  
  /** Vyber najdenych lokacii */
  private GList locs_menu;
  
  /** Menu vysvetlujuce aplikaciu */
  private GList about;
  
  /** Menu s ulozenymi lokaciami */
  private GList saved_maps;
  
  /** Formular s hladanymi parametrami  */
  private Form parameters_request;
  
  /** Prvy param. hladania */
  private TextField key_request;
  
  /** Druhy param. hladania */
  private TextField city_request;
  
  /** Spojene spravy o chybach  */
  private String errors="";
  
  /** Kluc */
  private Key key;
  
  /** Dialog s textom o aplikaci  */
  private TextDialog company;
  
  /** Dialog s pomocou  */
  private TextDialog help;
  
  private TextDialog error;
  
  private MapHandler map_handler;
  
  private Displayable next_screen;

  
  /** Vypis lokacii s mapami */
  private Vector locations;
  
  /** Vypis ulozenych lokacii */
  private Vector saved_locs;
  
  /** Obrazovka s poziadavkom na zadanie kluca */
  private BadKey bad_key;
  
  /** Pozadie */
  private Image backimg;
  
  /** Novinky  */
  private Vector app_news;
  
  /** Data o lokaciach */
  private Locations locations_data;
  
  /** Uz boli aktualizovane novinky pri prvom locations poziadavku? */
  private boolean news_aktualized;
  
  /** Uz boli precitane novinky? */
  private boolean news_viewed;
  
  /**  Uz sme sa pytali na precitanie noviniek? */
  private boolean asked_for_view;
  
  /** Novinky  */
  private UpdateNews news_data;
  
  /** Dialog na overenie chce li aktualizovat news */
  private TextDialog confirm_update;
  
  /** Dialog na overenie chce li cist news */
  private TextDialog confirm_view;
  
  /** info o moc vela lokaciach */
  private TextDialog too_many_locations;

  
  /** posledny parameter hladania kluca */
  private String last_key;
  
  /** posledny parameter hladania obce */
  private String last_city;
  

  
  /** informacia o jobe */
  private String job;
  
  /** lokacia nacitana z disku */
  private Location toLoad;
  
  /** Obrazovka s priebehom inicializacie  */
  private SplashScreen sp;

  /** Creates a new instance of Mapy */
  public Mapy() {
    // The background image is optional; if it cannot be loaded, backimg stays null and every
    // screen built from it gets null.
    display = Display.getDisplay(this);
    
    try {
      backimg = Image.createImage("/mapa1.jpg");
    } catch (Exception ex) {
      backimg = null;
    }
    sp = new SplashScreen(backimg,"Probíhá inicializace\naplikace");
    
    sp.progressBar().setLength(10);
    sp.working();
    display.setCurrent(sp);
  }
  
  /** start aplikacie - nastartuje inicializacny thread */
  public void startApp() {
    // Setup runs on a worker thread so the splash screen stays visible. startApp is also called
    // again on resume after pauseApp; job is set by then, so init runs only once.
    if (job!=null) return;
    job = "init";
    Thread t = new Thread(this);
    t.start();
  }
  
  /** inicializuje aplikaciu */
  public void init() {
    news_aktualized = false;
    key = new Key();
    parameters_request  = new Form("Hledej");
    key_request = new TextField("Hledaná ulice (objekt)", "", 35, TextField.ANY);
    city_request = new TextField("Obec (nepovinné)", "", 35, TextField.ANY);
    parameters_request.append(key_request);
    parameters_request.append(city_request);
    parameters_request.addCommand(Commands.find);
    parameters_request.addCommand(Commands.back);
    parameters_request.setCommandListener(this);
    // Each sp.working() marks another step on the splash progress bar, whose length was set to 10
    // in the constructor.
    sp.working();

    bad_key = new BadKey(display,key,backimg);
    news_data = new UpdateNews(app_name);
    news_data.setCommandListener(this);
    sp.working();
 
    app_news = News.getNews();
    news_viewed = News.getViewed();
    // Starting true means the "view new news?" prompt is not shown until new_news actually
    // receives a changed list.
    asked_for_view = true;
    
    locations_data = new Locations(key);
    locations_data.setCommandListener(this);
    sp.working();

    about = new GList("O aplikaci Java Mapy", backimg, Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    about.append("Nápověda");
    about.append("O službě");
    about.addCommand(Commands.select);
    about.addCommand(Commands.back);
    about.setCommandListener(this);
    about.repaint();
    sp.working();
    
    String h;
    try {
      h = Data.get_content("/about.txt");
    } catch (Exception ex) {h = "Chyba při přístupu k souboru.";}
    sp.working();
    company = new TextDialog(h,  Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,Font.SIZE_SMALL), backimg, Commands.back);
    company.addCommand(Commands.back);
    company.setCommandListener(this);
    
    confirm_update = new TextDialog("Momentálně nejsou stáhnuty žádné novinky."+
            " Přejete si je aktualizovat?",  Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM), backimg, Commands.yes);
    confirm_update.addCommand(Commands.yes);
    confirm_update.addCommand(Commands.no);
    confirm_update.setCommandListener(this);
    
    confirm_view = new TextDialog("Byly stáhnuty nové novinky."+
            " Přejete si je prohlédnout?",  Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM), backimg, Commands.yes);
    confirm_view.addCommand(Commands.yes);
    confirm_view.addCommand(Commands.no);
    confirm_view.setCommandListener(this);
    sp.working();
    
    too_many_locations = new TextDialog("",  Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM), backimg, Commands.ok);
    too_many_locations.addCommand(Commands.ok);
    too_many_locations.addCommand(Commands.back);
    too_many_locations.setCommandListener(this);
    sp.working();
    
    // inicializuj mapy
    try {
      map_handler = new MapHandler();
      map_handler.getData();
    } catch (Exception ex){
      // A map failure is collected rather than fatal. map_view below is still built with whatever
      // map_handler holds, and the message is shown over the menu.
      errors += "Chyba v přístupu k mapám \n";
    }
    sp.working();
    
    // inicializuj zobrazenie map
    map_view = new MapView(backimg,display,key,map_handler);
    map_view.setEventHandler(this);
    
    menu = new GList(menu_title, backimg, Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    menu.addCommand(Commands.select);
    for (int i = 0;i<menu_items.length;i++) {
      menu.append(menu_items[i]);
    }
    menu.addCommand(Commands.exit);
    menu.setCommandListener(this);
    oldNews(news_viewed);
    sp.working();
    
    menu.repaint();
    // Errors from all init steps are joined into one string, so a single alert lists them all
    // before the menu appears.
    if (!errors.equals("")){
      // chyba pri inicializacii
      display.setCurrent(new Alert("Chyba",errors,null,AlertType.ERROR),menu);
    } else display.setCurrent(menu);
  }

 
  
  /**  stiahne novinky zo servera */
  protected void updateNews() {
    display.setCurrent(news_data);
    news_data.getNews(key.getKey());
  }
  
  /** zobrazi zoznam noviniek  */
  public void displayNews() {
    // Opening the news screen, even when it is empty, counts as having been asked, so Back no
    // longer shows confirm_view.
    asked_for_view = true;
    if (app_news.isEmpty()) {
      // If the server was already queried during this run, only Back is offered. Otherwise the
      // dialog asks whether to download, with Yes and No.
      if (news_aktualized) {
        confirm_update.set_text("Je nám líto, ale momentálně nejsou dostupné žádné novinky.");
        confirm_update.removeCommand(Commands.yes);
        confirm_update.removeCommand(Commands.no);
        confirm_update.addCommand(Commands.back);
      } else {
        confirm_update.set_text("Momentálně nejsou stáhnuty žádné novinky. Přejete si je aktualizovat?");
        confirm_update.addCommand(Commands.yes);
        confirm_update.addCommand(Commands.no);
        confirm_update.removeCommand(Commands.back);
      }
      display.setCurrent(confirm_update);
      return;
    }
    Enumeration enu = app_news.elements();
    // The viewed flag is saved through News and the "(!)" mark is cleared before the list is
    // built.
    news_viewed = true;
    News.setViewed(news_viewed);
    oldNews(news_viewed);
    news = new GList("Novinky", backimg, Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    while (enu.hasMoreElements()) {
      String str = (String)enu.nextElement();
      news.append(News.getTitle(str));
    }
    news.addCommand(Commands.back);
    news.addCommand(Commands.aktualize);
    news.addCommand(Commands.read);
    news.setCommandListener(this);
    display.setCurrent(news);
    news.repaint();
  }
  
  /** Vypise string na screen s error_controllerom */
  public void showString(String text, Command c, Displayable next){
    // A single error dialog is reused. Any command on it returns to next_screen, which each call
    // overwrites.
    error = new TextDialog("",  Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,Font.SIZE_MEDIUM), backimg, null);
    error.addCommand(c);
    error.set_fire_command(c);
    error.setCommandListener(this);
    error.set_text(text);
    next_screen = next;
    error.repaint();
    display.setCurrent(error);
  }
 
  
  /** MIDlet pauznuty - nic nerobi  */
  public void pauseApp() {
  }
  
  public void destroyApp(boolean unconditional) {
    // map_handler is null only if its constructor threw or init has not reached it.
    if (map_handler!=null) map_handler.close();
    notifyDestroyed();
  }
  
  /** Parsuje chybovu spravu
   * @param s chybová hláška zo serveru
   * @throws Exception ak sprava hlasi chybu */
  public static void parseError(String s) throws Exception {
    // kod chyby je na pozicii 6
    switch (s.charAt(6)) {
      // s must have at least 7 characters, or charAt(6) throws. Code '0' and any code not listed
      // return normally.
      case '0':
        break;
      case '1':
        // The text after the code character is passed on as the bad-key message.
        throw new BadKeyException(s.substring(7));
      case '2':
        throw new Exception("Chyba: nebyl zadán dostatečný počet parametru");
      case '3':
        throw new Exception("Neznáma chyba na serveru");
    }
  }
  
  /**  Vymaze pocatocne a koncove medzery */
  public String removeSpaces(String s) {
    // pocatocne medzery
    while (s.length() > 0 && s.charAt(0) == ' ')
      s = s.substring(1);
    // konecne medzery
    while (s.length() > 0 && s.charAt(s.length() - 1) == ' ')
      s = s.substring(0, s.length() - 1);
    // Only ' ' is removed, not tabs. An all-space string becomes "". Example: "  Praha " gives
    // "Praha".
    return s;
  }
  
  public void oldNews(boolean viewed) {
    // Index 2 is the news item of the main menu, and "(!)" marks unread news.
    if (!viewed) menu.setItem(menu_items[2]+" (!)",2);
    else menu.setItem(menu_items[2],2);
  }
  
  /** Nastavi nove novinky */
  public void new_news(Vector newz) {
    // porovnavanie
    if (newz!=null&&News.compareNews(newz,app_news)) {
      // The list is replaced only when newz is non-null and compareNews reports a difference. A
      // null result keeps the current news.
      app_news = newz;
      news_viewed = false;
      // Clearing asked_for_view makes the next Back from the search form or news list show
      // confirm_view once.
      asked_for_view = false;
      News.setViewed(news_viewed);
      oldNews(news_viewed);
      // A failed write is ignored; the news stays updated in memory for this run.
      try {
        News.writeNews(app_news);
      } catch (Exception e) {}
    }
  }
  
  /** aktualizuj data v displayable
   * @param disp Zdroj udalosti */
  public void updateData(Displayable disp) {
    if (disp==locations_data) {
      // data z locations
      locations = locations_data.result();
      // A null result leaves the current screen unchanged.
      if (locations==null) return;
      if (locations.isEmpty()) {
        display.setCurrent(new Alert("Chyba",
                "Litujeme, pro zadané údaje se nenašel žádný záznam",
                null,AlertType.INFO),parameters_request);
        return;
      }
      // Nieco sme nasli, pocet lokaci v resulte moze byt mensi
      locs_menu = new GList("Výběr lokace",null,Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_BOLD,Font.SIZE_SMALL));
      locs_menu.addCommand(Commands.choose);
      locs_menu.addCommand(Commands.back);
      locs_menu.addCommand(Commands.details);
      locs_menu.setCommandListener(this);
      Enumeration enu = locations.elements();
      // f counts the returned entries, which can be fewer than the total the server reports as
      // found.
      int f=0;
      while (enu.hasMoreElements()) {
        f++;
        Location lc = (Location)enu.nextElement();
        locs_menu.append(lc.short_desc);
      }
      int found = locations_data.locationsFound();
      
      // The search text is remembered only after a non-empty result, so repeating the same search
      // reopens locs_menu without a new request.
      last_key = key_request.getString();
      last_city = city_request.getString();
      // If some results were dropped, the notice comes first. Ok there continues to locs_menu and
      // Back returns to the form.
      if (f==found) display.setCurrent(locs_menu);
      else {
        // too many locations
        too_many_locations.set_text("Bylo nalezeno "+found+
                " lokací, zobrazených "+locations.size()+" z "+found+
                ". Pro nezobrazené lokace blíže specifikujte hledaný výraz.");
        display.setCurrent(too_many_locations);
      }
      // tiez novinky
      new_news(locations_data.newsResult());
    }
    if (disp==news_data) {
      news_aktualized = true;
      new_news(news_data.result());
      displayNews();
    }
  }
  
  /** zobraz ulozene mapy */
  public void displaySavedLocations() {
    // Reread from map_handler on every call, so the list reflects deletions and new saves.
    saved_locs = map_handler.getLocs();
    
    if (saved_locs.isEmpty()) {
      display.setCurrent(new Alert("Prázdné",
              "Zatím nebyly uloženy žádné mapy",
              null,AlertType.INFO),menu);
      return;
    } else {
      saved_maps = new GList("Uložené lokace",backimg,Font.getFont(
              Font.FACE_SYSTEM,
              Font.STYLE_BOLD,Font.SIZE_SMALL));
      saved_maps.setCommandListener(this);
      saved_maps.addCommand(Commands.load);
      saved_maps.addCommand(Commands.delete);
      saved_maps.addCommand(Commands.back);
      for (int i = 0; i < saved_locs.size(); i++) {
        saved_maps.append(((Location)saved_locs.elementAt(i)).short_desc);
      }
      display.setCurrent(saved_maps);
    }
  }
  
  /**
   * The result is the remainder after subtracting an offset. Java % keeps the sign of the
   * dividend, so it lies in 0..3153599999 only when currentTimeMillis()/100 is at least
   * 11037600000. Example: 11037600005 gives "5".
   */
  public static String generateLid() {
    // lid je numericky, modulo 3153600000
    return ((System.currentTimeMillis()/100-11037600000l) % 3153600000l)+"";
  }
  
  /** handle udalosti z commandu
   * @param s zdroj udalosti */
  public void onSelectCommand(Displayable s) {
    if (s==menu) {
      int index = menu.getSelectedIndex();
      switch (index) {
        case 0:
          key_request.setString("");
          city_request.setString("");
          display.setCurrent(parameters_request);
          break;
        case 1:
          displaySavedLocations();
          break;
        case 2:
          displayNews();
          break;
        case 3:
          display.setCurrent(about);
          about.repaint();
          break;
      }
    } else if (s==locs_menu) {
      int index = locs_menu.getSelectedIndex();
      // A negative index means nothing is selected, so no map is opened.
      if (index>=0) {
        map_view.setBackscreen(locs_menu);
        map_view.setLocation((Location)locations.elementAt(index));
      }
    } else if (s==saved_maps) {
      int index = saved_maps.getSelectedIndex();
      if (index>=0) {
        // precitaj lokaciu
        display.setCurrent(new SplashScreen(backimg,"Probíhá čtení\nmapy"));
        map_view.setBackscreen(saved_maps);
        // The map is read on the worker thread. job and toLoad must be set before start() because
        // run() reads them.
        toLoad = (Location)saved_locs.elementAt(index);
        job = "load map";
        Thread t = new Thread(this);
        t.start();
      }
    } else if (s==news) {
      int index = news.getSelectedIndex();
      if (index>=0) {
        // News list positions match app_news order, because displayNews builds the list from it.
        String str = (String)app_news.elementAt(index);
        showString(News.getText(str),Commands.back,news);
      }
    } else if (s==about) {
      int index = about.getSelectedIndex();
      switch (index) {
        case 0:
          // help
          if (help!=null) display.setCurrent(help);
          else {
            // Help is read on first use only and is then cached in help.
            display.setCurrent(new SplashScreen(backimg,
                    "Vyčkejte prosím,\nprobíhá čtení nápovědy.\nTato operace může"+
                    "\ntrvat až několik sekund."));
            job = "load help";
            Thread t = new Thread(this);
            t.start();
          }
          break;
        case 1:
          display.setCurrent(company);
          break;
      }
    }
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onBackCommand(Displayable disp) {
    if (disp==locs_menu||disp==too_many_locations) display.setCurrent(parameters_request);
    else if (disp==parameters_request||disp==news) {
      // confirm_view is shown at most once per new news list, because asked_for_view is set right
      // after.
      if (asked_for_view) display.setCurrent(menu);
      else {
        display.setCurrent(confirm_view);
        asked_for_view=true;
      }
    } else if (disp==saved_maps||disp==confirm_update) display.setCurrent(menu);
    else if (disp==about) display.setCurrent(menu);
    else if (disp==company||disp==help) display.setCurrent(about);
  }
  
 
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onCancelCommand(Displayable disp) {
    if (disp==locations_data) locations_data.exit();
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onFindCommand(Displayable disp) {
    String k = key_request.getString();
    String c = city_request.getString();
    if (k.equals(last_key)&&c.equals(last_city))
      display.setCurrent(locs_menu);
    else {
      // When only the city is filled in, it is used as the search key with an empty city.
      if (k.length()<1&&c.length()>0) {
        k=c;
        c = "";
      }
      k = removeSpaces(k);
      c = removeSpaces(c);
      // The length check runs after trimming, so "  a " is rejected as too short.
      if (k.length()<2) {
        display.setCurrent(new Alert("Krátký parametr",
                "Parametr \"Hledaná ulice\" je příliš krátký.",
                null,AlertType.INFO),parameters_request);
        return;
      }

      // Clearing the old result keeps locations from mixing with the previous search while the new
      // request runs; its search text goes too, so a repeat of it asks the server again.
      locations = null;
      last_key = null;
      display.setCurrent(locations_data);
      
 
      // Only the first search of a run passes false; every later request passes true.
      locations_data.getLocations(k, c, news_aktualized);
      news_aktualized = true;
    }
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onAktualizeCommand(Displayable disp) {
    updateNews();
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onDetailsCommand(Displayable disp) {
    if (disp==locs_menu)
      showString( ((Location)locations.elementAt(
              locs_menu.getSelectedIndex())).description,
              Commands.back,locs_menu);
  }

  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onErrorCommand(Displayable disp) {
    if (disp==locations_data) {
      if (locations_data.canceled())
        display.setCurrent(new Alert("Zrušeno",locations_data.getError(),null
              ,AlertType.INFO),parameters_request);
      else showString(locations_data.getError(),Commands.ok,parameters_request);
    } else if (disp==news_data)
      showString(news_data.getError(),Commands.ok,news==null?menu:news);
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onBadKeyCommand(Displayable disp) {
    if (disp==locations_data) {
      new_news(locations_data.newsResult()); // nove novinky zo servera
      bad_key.badKey(parameters_request,locations_data.possibilities());
    }
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onYesCommand(Displayable disp) {
    // Yes on confirm_update starts a download. The menu argument is ignored by onAktualizeCommand.
    if (disp==confirm_update) onAktualizeCommand(menu);
    if (disp==confirm_view) displayNews();
  }

  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onNoCommand(Displayable disp) {
    display.setCurrent(menu);
  }

  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onOkCommand(Displayable disp) {
    if (disp==too_many_locations)  display.setCurrent(locs_menu);
  }
  
  /** handle udalosti z commandu
   * @param disp zdroj udalosti */
  public void onDeleteCommand(Displayable disp) {
    display.setCurrent(new SplashScreen(backimg,"Probíhá mazání\nmapy"));
    job = "delete map";
    Thread t = new Thread(this);
    t.start();
  }

  
  public void commandAction(Command command, Displayable displayable) {
    // Every command on the error dialog only returns to next_screen, before any other handling.
    if (displayable==error) {
      display.setCurrent(next_screen);
      return;
    }
    // These checks are independent ifs, not else-ifs, so one command can reach several handlers.
    // EXIT and BACK are matched by command type, so any command of that type triggers them.
    if (command==Commands.yes) onYesCommand(displayable);
    if (command==Commands.no) onNoCommand(displayable);
    if (command==Commands.delete) onDeleteCommand(displayable);
    if (command.getCommandType()==Command.EXIT) destroyApp(false);
    if (command==Commands.update_data||command==UpdateNews.update_data) updateData(displayable);
    if (command==Commands.cancel) onCancelCommand(displayable);
    if (command==Commands.error||command==UpdateNews.error)
      onErrorCommand(displayable);
    if (command==Commands.find) onFindCommand(displayable);
    if (command==List.SELECT_COMMAND||command==Commands.select||
            command==Commands.choose||command==Commands.read)
      onSelectCommand(displayable);
    if (command==Commands.load) onSelectCommand(displayable);
    if (command==Commands.bad_key) onBadKeyCommand(displayable);
    if (command.getCommandType()==Command.BACK) onBackCommand(displayable);
    if (command==Commands.details) onDetailsCommand(displayable);
    if (command==Commands.aktualize) onAktualizeCommand(displayable);
    if (command==Commands.ok) onOkCommand(displayable);
  }
  
  public void run() {
    // job selects the work for this thread and must be set before the thread starts.
    if (job.equals("init")) init();
    else if (job.equals("delete map")) {
      // vymaz mapu
      try {map_handler.delLoc(saved_maps.getSelectedIndex());}
      catch (Exception ex) {
        showString("Vyskytla se chyba při mazání",Commands.ok,saved_maps);
        return;
      }
      displaySavedLocations();
    } else if (job.equals("load map")) map_view.loadMap(toLoad);
    else if (job.equals("load help")) {
      String h;
      try {
        h = Data.get_content("/napoveda.txt");
      } catch (Exception ex) {h = "Chyba při přístupu k souboru.";}
      // Built only once; later help requests reuse this dialog.
      help = new TextDialog(h,  Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN,Font.SIZE_SMALL), backimg, Commands.back);
      help.addCommand(Commands.back);
      help.setCommandListener(this);
      display.setCurrent(help);
    }
  }

  public void handle(Event event, Object object) {
    if (event==EventHandler.BACK&&object==map_view) {
      // Leaving a map returns to the list it was opened from. The saved list is rebuilt so that it
      // is current.
      if (map_view.getBackscreen()==locs_menu) display.setCurrent(locs_menu);
      else displaySavedLocations();
    }
    
  }
}
