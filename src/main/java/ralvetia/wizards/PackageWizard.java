/*
 * Generates a JavaFX application skeleton (a Main class, a GUIController class, a CSS file and an
 * FXML view) in a chosen source folder and package as an Eclipse new-wizard. The workbench calls
 * init, which stores the selection, and then addPages, which builds the single input page from it.
 * performFinish reads the container, package and file names from that page and runs doFinish off
 * the UI thread. doFinish normalizes the names, creates the package folders and writes the four
 * files from openContentStream. tarkistaProjekti may then add build.fxbuild and patch .project and
 * .classpath, and finally the Main class is opened in an editor. Failures raised as CoreException
 * are shown to the user in an error dialog.
 */
package ralvetia.wizards;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** 
 * Ohjattu toiminto, joka luo valittuun pakettiin JavaFX-sovelluksen
 * tiedostot (Main-luokka, GUIController, CSS-tyylitiedosto ja FXML-näkymä). */

public class PackageWizard extends Wizard implements INewWizard {
	
	/**
	 * Created in addPages; performFinish reads its fields, so addPages must have run before Finish
	 * is pressed.
	 */
	private PackageWizardPage page;
	/**
	 * Set by init before addPages runs, and handed to the page so it can prefill its fields.
	 */
	private ISelection selection;
	
	/**
	 * Luo ohjatun toiminnon, joka käyttää edistymisen seurantaa.
	 */
	public PackageWizard() {
		super();
		// Makes the wizard container supply the progress monitor that doFinish reports to.
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Luo sivun <code>PackageWizardPage</code> asettaen sivulle
	 * <code>WizardPage</code>-olion
	 */
	public void addPages() {
		page = new PackageWizardPage(selection);
		addPage(page);
	}
	
	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		// The values are read here on the UI thread and captured as finals, because the runnable
		// below runs in a forked thread that must not touch the page's widgets.
		final String containerName = page.getContainerName();
		final String fileName = page.getFileName();
		final String packageName = page.getPackageName();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			/**
			 * Tekee työn kutsumalla <code>doFinish</code>-metodia.
			 */
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(containerName, packageName, fileName, monitor);
				} catch (CoreException e) {
					// run may only throw InvocationTargetException, so the CoreException is
					// wrapped here and unwrapped again in the catch below.
					throw new InvocationTargetException(e);
				} finally {
					// Runs on both success and failure, so the monitor is always closed.
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs op outside the UI thread, and cancelable=false offers the user no
			// cancel button.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// This is normally the CoreException built by throwCoreException, so its message is
			// what the dialog shows.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		// Returning true lets the wizard close; both failure paths above return false and keep it
		// open.
		return true;
	}
	
	/**
	 * Luo Java-luokat ja muut tarvittavat tiedostot annettuun pakettiin
	 * valitun säiliön alle. Paketin kansiot luodaan tarvittaessa taso
	 * kerrallaan. Merkit <code>ÅÄÖåäö</code> korvataan merkeillä
	 * <code>AAOaao</code>, peräkkäiset kauttaviivat poistetaan ja
	 * tiedostonimen ensimmäinen kirjain muutetaan isoksi. Lopuksi projektiin
	 * lisätään tarvittaessa .fxbuild-tiedosto ja luotu Main-luokka avataan
	 * editoriin. */
	
	protected void doFinish(String containerName, String packageName, String fileName, IProgressMonitor monitor)
			throws CoreException {
		
		// The unmodified name is kept for the generated window title, which may contain characters
		// that are invalid in a class name.
		String alkupFileName = fileName;
		// Turns the package into a folder path, e.g. "fi.app" becomes "fi/app".
		packageName = packageName.replace('.', '/');
		// Mikäli käytössä on ÅÄÖåäö-merkkejä, ne vaihdetaan vastaavalla merkillä.
		String vaihdaKirjain = "ÅÄÖåäö";
		String uusiKirjain = "AAOaao";
		// Characters are paired by index, so both strings must stay the same length and in
		// matching order.
		for (int i = 0; i < vaihdaKirjain.length(); i++) {
			packageName = packageName.replace(vaihdaKirjain.charAt(i), uusiKirjain.charAt(i));
			fileName = fileName.replace(vaihdaKirjain.charAt(i), uusiKirjain.charAt(i));
		}
		StringBuilder sb = new StringBuilder(packageName);
		// Each pass deletes one slash of the first "//" pair, so runs of any length collapse to a
		// single slash; e.g. "a..b" became "a//b" and ends as "a/b".
		while (sb.indexOf("//") != -1) {
			sb.deleteCharAt(sb.indexOf("//"));
		}
		packageName = sb.toString();
		// Luokan nimen ensimmäinen kirjain muutetaan isoksi
		if (Character.isLowerCase(fileName.charAt(0)))
			fileName = Character.toUpperCase(fileName.charAt(0)) + fileName.substring(1);

		// Two work units: one after the files and project checks, one after the editor open is
		// scheduled.
		monitor.beginTask("Creating files...", 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The selected container must exist and be a folder or project, otherwise a CoreException
		// ends the operation.
		IResource resource = root.findMember(new Path(containerName));
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwCoreException("Project \"" + containerName + "\" does not exist.");
		}
		// An empty project-relative path means the project itself was chosen; a folder inside it
		// (such as src) is required.
		if (resource.getProjectRelativePath().isEmpty())
			throwCoreException("src folder ei kelpaa");
		IContainer container = (IContainer) resource;
		// For package "fi/app" and name "Laskin" this gives fi/app/LaskinMain.java,
		// LaskinGUIController.java, laskin.css and LaskinGUIView.fxml, the names the generated
		// Main and FXML refer to.
		final IFile javaFile = container.getFile(new Path(packageName + "/" + fileName + "Main.java"));
		final IFile controllerFile = container.getFile(new Path(packageName + "/" + fileName + "GUIController.java"));
		final IFile cssFile = container.getFile(new Path(packageName + "/" + fileName.toLowerCase() + ".css"));
		final IFile viewFile = container.getFile(new Path(packageName + "/" + fileName + "GUIView.fxml"));

		// A slash means more than one level, so each ancestor folder must be created before its
		// child.
		if (packageName.lastIndexOf('/') != -1) { // Monitasoisen paketin kansiot
													// luodaan taso kerrallaan.
			String[] dirs = packageName.split("/");
			// The path grows cumulatively, "/fi/" then "/fi/app/", so each parent already exists
			// when create is called on the child.
			String currentDir = "/";
			for (int i = 0; i < dirs.length; i++) {
				// Skips the empty segments that a leading slash or an empty name would produce.
				if (dirs[i].length() != 0) {
					currentDir = currentDir + dirs[i] + "/";
					IFolder pakk = container.getFolder(new Path(currentDir));
					if (!pakk.exists()) {
						// Existing folders are left alone, so running the wizard again in the same
						// package only adds files.
						pakk.create(false, false, monitor);
					}
				}
			}
		} else { // Yksitasoinen paketti.
			IFolder pakk = container.getFolder(new Path(packageName));
			if (!pakk.exists()) {
				pakk.create(false, false, monitor);
			}
		}
		// The files are written in the order CSS, controller, Main, FXML; an IOException from
		// closing a stream is ignored, but a CoreException from create (for example a file that
		// already exists) propagates and leaves the later files unwritten.
		try (InputStream stream = openContentStream(1, packageName, fileName, alkupFileName)) {
			cssFile.create(stream, true, monitor);
		} catch (IOException ex) {
		}
		try (InputStream stream = openContentStream(2, packageName, fileName, alkupFileName)) {
			controllerFile.create(stream, true, monitor);
		} catch (IOException ex) {
		}
		try (InputStream stream = openContentStream(3, packageName, fileName, alkupFileName)) {
			javaFile.create(stream, true, monitor);
		} catch (IOException ex) {
		}
		try (InputStream stream = openContentStream(4, packageName, fileName, alkupFileName)) {
			viewFile.create(stream, true, monitor);
		} catch (IOException ex) {
		}
		/*
		 * Tässä on tarkoitus tarkastella että halutassaanko vielä alkuun
		 * luotavaan projektiin Builderin tai .fxbuildin jo olemassaoloa. Jos
		 * tällaisia tiedostoja ei ole vielä luotu, ne luodaan tässä.
		 */
		tarkistaProjekti(resource.getParent(), monitor);

		// The first unit is reported only after tarkistaProjekti, which runs on the resource's
		// parent, has finished.
		monitor.worked(1);
		monitor.setTaskName("Opening file for editing...");
		// Editor work must run on the UI thread; asyncExec queues it and doFinish returns without
		// waiting for it.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					// A PartInitException is ignored: the files stay created and only the editor
					// fails to open.
					IDE.openEditor(page, javaFile, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(1);
	}
	
	/**
	 * Tarkastelee projektin yhtenäisyyden, esimerkiksi .project-tiedostoja,
	 * .classpath-tiedostoa ja .fxbuild-tiedostoja. 
	 * @param cont Tarkistettava projektin säiliö 
     * @param monitor Edistymisen seuranta */
	
	private void tarkistaProjekti(IContainer cont, IProgressMonitor monitor) throws CoreException{
		// Acts only when cont is the project root, that is, when the files went into a top-level
		// folder such as src.
		if(!cont.getProjectRelativePath().isEmpty()) return;
		IFile fxbuildFile = cont.getFile(new Path("/build.fxbuild"));
		// An existing build.fxbuild marks the project as already set up, which keeps the entries
		// below from being added twice.
		if(fxbuildFile.exists()) return;
		// A CoreException from create propagates; only an IOException from closing the stream is
		// ignored.
		try(InputStream stream = openFxprojektStream(cont)){
			fxbuildFile.create(stream, true, monitor);
		} catch (IOException ex) {
		}
		IFile projectFile = cont.getFile(new Path(".project"));
		if(fxbuildFile.exists()){
			try(InputStream stream = projectFile.getContents()){
				
				StringBuilder sisalto = getStringBuilder(stream);
				String mihin = "</buildSpec>";
				// Inserting before the last </buildSpec> makes the new buildCommand the last entry
				// of the build spec.
				int index = sisalto.lastIndexOf(mihin);
				// This return and the one below also skip the .classpath step; a missing <nature>
				// discards the builder insertion too, since nothing has been written yet.
				if(index == -1) return;
				String lisattava = "    <buildCommand>" + System.lineSeparator()
						+ "            <name>org.eclipse.xtext.ui.shared.xtextBuilder</name>" + System.lineSeparator()
						+ "            <arguments>" + System.lineSeparator()
						+ "            </arguments>" + System.lineSeparator()
						+ "        </buildCommand>" + System.lineSeparator() + "	";
				sisalto.insert(index, lisattava);
				mihin = "<nature>";
				// The nature is inserted before the last existing <nature> element, not at the end
				// of the list.
				index = sisalto.lastIndexOf(mihin);
				if(index == -1) return;
				lisattava = "<nature>org.eclipse.xtext.ui.shared.xtextNature</nature>" + System.lineSeparator() + "		";
				sisalto.insert(index, lisattava );
				// Bytes use the platform default charset; force=true and keepHistory=true are
				// passed to setContents.
				projectFile.setContents(new ByteArrayInputStream(sisalto.toString().getBytes()), true, true, monitor);
			} catch (IOException ex) {
			}
		}
		IFile classpathFile = cont.getFile(new Path(".classpath"));
		if(fxbuildFile.exists()){
			try(InputStream stream = classpathFile.getContents()){
				StringBuilder sisalto = getStringBuilder(stream);
				String mihin = "<classpathentry";
				// The JavaFX container entry lands just before the last existing classpathentry.
				int index = sisalto.lastIndexOf(mihin);
				if(index == -1) return;
				String lisattava = "<classpathentry kind=\"con\" path=\"org.eclipse.fx.ide.jdt.core.JAVAFX_CONTAINER\"/>"
						+ System.lineSeparator() + "	";
				sisalto.insert(index, lisattava);
				classpathFile.setContents(new ByteArrayInputStream(sisalto.toString().getBytes()), true,
						true, monitor);
				return;
			} catch (IOException ex) {}
		}
	}

	/**
	 * Lukee koko virran rivi kerrallaan ja palauttaa rivit
	 * StringBuilder-muodossa.
	 * 
	 * @param stream
	 *            Luettava virta
	 * @return Virran sisältö StringBuilder-muodossa
	 * @throws IOException
	 *             Jos lukeminen epäonnistuu
	 */
	private StringBuilder getStringBuilder(InputStream stream) throws IOException {
		// Every line, the last one included, gets System.lineSeparator(), so the original line
		// endings are replaced; decoding uses the default charset.
		StringBuilder sb = new StringBuilder();
		String s;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
			while ((s = br.readLine()) != null) {
				sb.append(s + System.lineSeparator());
			}
		}
		return sb;
	}

	/**
	 * Luo yhden uuden tiedoston sisällön virtana.
	 * @see java.io.InputStream
	 * @param monesko Luotavan tiedoston tyyppi: 1 = CSS, 2 = GUIController,
	 * 3 = Main-luokka, 4 = FXML-näkymä
	 * @param packageName Paketin polku kauttaviivoin erotettuna
	 * @param fileName Lopullinen luotavan tiedoston nimi
	 * @param alkupFileName Alkuperäinen tiedostonimi, jota käytetään ikkunan otsikkona
	 */
	private InputStream openContentStream(int monesko, String packageName, String fileName, String alkupFileName) {
		// Any monesko other than 1 to 4 leaves contents empty, giving an empty file.
		String contents = "";
		// Feeds the @version date in D.M.YYYY form; MONTH is zero-based in Calendar, hence the +1
		// below.
		Calendar aika = Calendar.getInstance();
		// Back to dot form for Java and FXML references, e.g. "fi/app" becomes "fi.app".
		String parsePackageName = packageName.replace('/', '.');
		switch (monesko) {
		case 1: // tehdään ensin CSS -tyylitiedosto.
			contents = "/* JavaFX CSS - Leave this comment until you have at least create one rule which uses -fx-Property */";
			break;
		case 2: // tehdään sitten GUIController, jonka tarkoituksena on
				// prosessoida FXML-tiedoston koodia Javalla.
			contents = "package " + parsePackageName + ";" + System.lineSeparator() + System.lineSeparator()
					+ "/**" + System.lineSeparator() + " * @author "
					+ System.getProperty("user.name") + System.lineSeparator() + " * @version "
					+ aika.get(Calendar.DATE) + "." + (aika.get(Calendar.MONTH) + 1) + "." + aika.get(Calendar.YEAR)
					+ System.lineSeparator() + " *" + System.lineSeparator() + " */" + System.lineSeparator()
					+ "public class " + fileName + "GUIController {" + System.lineSeparator() + "      // TODO"
					+ System.lineSeparator() + "}";			
			break;
		case 3: // tehdään itse Java-luokka, joka ajetaan.

			// The FXML and CSS resource names here must match those built in doFinish, because
			// they are loaded relative to the Main class.
			contents = "package " + parsePackageName + ";" + System.lineSeparator() + System.lineSeparator()
					+ "import javafx.application.Application;" + System.lineSeparator()
					+ "import javafx.stage.Stage;" + System.lineSeparator() + "import javafx.scene.Scene;"
					+ System.lineSeparator() + "import javafx.scene.layout.Pane;" + System.lineSeparator()
					+ "import javafx.fxml.FXMLLoader;" + System.lineSeparator() + System.lineSeparator()
					+ System.lineSeparator() + "/**" + System.lineSeparator() + " * @author "
					+ System.getProperty("user.name") + System.lineSeparator() + " * @version "
					+ aika.get(Calendar.DATE) + "." + (aika.get(Calendar.MONTH) + 1) + "." + aika.get(Calendar.YEAR)
					+ System.lineSeparator() + " *" + System.lineSeparator() + " */" + System.lineSeparator()
					+ "public class " + fileName + "Main extends Application {" + System.lineSeparator() + "    @Override"
					+ System.lineSeparator() + "    public void start(Stage primaryStage) {" + System.lineSeparator()
					+ "        try {" + System.lineSeparator()
					+ "            FXMLLoader ldr = new FXMLLoader(getClass().getResource(\"" + fileName + "GUIView.fxml\"));"
					+ System.lineSeparator() + "            final Pane root = ldr.load();" + System.lineSeparator()
					+ "            //final " + fileName + "GUIController " + fileName.toLowerCase() + "Ctrl = (" + fileName
					+ "GUIController) ldr.getController();" + System.lineSeparator()
					+ "            Scene scene = new Scene(root);" + System.lineSeparator()
					+ "            scene.getStylesheets().add(getClass().getResource(\""+fileName.toLowerCase()+".css\").toExternalForm());" + System.lineSeparator()
					+ "            primaryStage.setScene(scene);" + System.lineSeparator()
					+ "            primaryStage.setTitle(\"" + alkupFileName + "\");" + System.lineSeparator()
					+ "            primaryStage.show();" + System.lineSeparator()
					+ "        } catch(Exception e) {" + System.lineSeparator()
					+ "            e.printStackTrace();" + System.lineSeparator() + "        }" + System.lineSeparator()
					+ "    }" + System.lineSeparator() + System.lineSeparator() + "    /**" + System.lineSeparator()
					+ "     * @param args Ei käytössä" + System.lineSeparator() + "     */" + System.lineSeparator()
					+ "    public static void main(String[] args) {" + System.lineSeparator()
					+ "        launch(args);" + System.lineSeparator() + "    }" + System.lineSeparator() + "}";

			break;
		case 4: // tehdään lopuksi vielä .fxml-tiedosto itse graafiselle
				// käyttöliittymälle.
			contents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + System.lineSeparator()
					+ "<?import javafx.scene.layout.BorderPane?>" + System.lineSeparator() + System.lineSeparator()
					+ "<BorderPane xmlns:fx=\"http://javafx.com/fxml/1\" fx:controller=\""
					+ parsePackageName + "." + fileName + "GUIController" + "\">" + System.lineSeparator()
					+ "    <!-- TODO Add Nodes -->" + System.lineSeparator() + "</BorderPane>" + System.lineSeparator();
			break;
		}
		// Encoded with the platform default charset.
		return new ByteArrayInputStream(contents.getBytes());
	}
	/**
	 * Luo .fxbuild-tiedoston sisällön.
	 * @param cont Projektin säiliö, jonka nimeä käytetään sovelluksen nimenä
	 * @return stream .fxbuild-tiedostoon
	 */
	private InputStream openFxprojektStream(IContainer cont) {
		// The application name is the container's full path with every slash removed; for project
		// root "/Demo" it is "Demo".
		String contents = "<?xml version=\"1.0\" encoding=\"ASCII\"?>" + System.lineSeparator()
				+ "<anttasks:AntTask xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:anttasks=\"http://org.eclipse.fx.ide.jdt/1.0\" "
				+ "buildDirectory=\"${project}/build\">" + System.lineSeparator() + "  <deploy>"
				+ System.lineSeparator() + "    <application name=\""
				+ cont.getFullPath().toString().replace("/", "") + "\"/>" + System.lineSeparator()
				+ "    <info/>" + System.lineSeparator() + "  </deploy>" + System.lineSeparator() + "  <signjar/>"
				+ System.lineSeparator() + "</anttasks:AntTask>" + System.lineSeparator();
		return new ByteArrayInputStream(contents.getBytes());
	}
	
	private void throwCoreException(String message) throws CoreException {
		// Builds an ERROR status under the id "javaFXpackage" carrying the given message, and
		// throws it in a CoreException.
		IStatus status = new Status(IStatus.ERROR, "javaFXpackage", IStatus.OK, message, null);
		throw new CoreException(status);
	}
	
	/**
	 * Tallentaa valinnan sivun alustusta varten.
	 */
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Kept only so that addPages can pass it to the page.
		this.selection = selection;
	}
}
