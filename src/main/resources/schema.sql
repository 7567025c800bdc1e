-- Tables, columns and functions the service's SQL uses, in the order the positional parsers read them.
SET datestyle = 'ISO, DMY';

-- == shared: users, their rights, parameters ==
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar(1), codeintervenant integer);
CREATE TABLE utilisateurs_habilitations (login varchar, habilitation varchar);
CREATE TABLE utilisateurs_stations (login varchar, typestation varchar, idstation bigint);
CREATE TABLE parametres (parametre varchar, module varchar, valeur varchar);

-- == pgsse ==
CREATE TABLE pgsse_definitions (idenquete integer PRIMARY KEY, dateenquete timestamp, datedebut timestamp, datefin timestamp, codepays integer, datemaj timestamp, loginmaj varchar, description text, statutenquete integer);
CREATE TABLE pgsse_paragraphes (idenquete integer, idparagraphe integer, description text, ordre integer);
CREATE TABLE pgsse_paragraphes_restrictions (idparagraphe integer, typestation integer, typeinstallation integer);
CREATE TABLE pgsse_questions (idenquete integer, idparagraphe integer, idquestion integer, description text, typequestion integer, obligatoire boolean, ordre integer, champsandre varchar, saisiecommentaire boolean);
CREATE TABLE pgsse_questions_restrictions (idenquete integer, idquestion integer, typestation integer, typeinstallation integer);
CREATE TABLE pgsse_questions_valeurs (idenquete integer, idquestion integer, idvaleur integer, libelle text);
CREATE TABLE pgsse_reponses (idenquete integer, codevisite integer, idparagraphe integer, idquestion integer, reponseboolean boolean, reponselong integer, reponsechoixmultiple varchar, reponsetext text);
CREATE TABLE pgsse_reponses_doc (codevisite integer, idparagraphe integer, idquestion integer, nomdocument varchar, description text);
CREATE TABLE pgsse_diagnotics (iddiagnostic integer PRIMARY KEY, idenquete integer, codeintervenant integer, codesecteur integer, codeinstallation integer, statut integer, commentaire text, datemaj timestamp, loginmaj varchar);
CREATE TABLE pgsse_campagnes (codecampagne integer PRIMARY KEY, iddiagnostic integer, libelle varchar, commentaire text, datedebut timestamp, datefin timestamp, loginmaj varchar, datemaj timestamp, statut integer, typestation integer);
CREATE TABLE pgsse_campagnes_sites (iddiagnostic integer, codecampagne integer, typestation integer, codesite integer, ordrepassage integer);
CREATE TABLE pgsse_formulaires (idformulaire integer PRIMARY KEY, iddiagnostic integer, typestation integer, code integer, codecampagne integer, dateformulaire timestamp, logintechnicien varchar, autretechnicien varchar, participants text, commentaire text, statut integer, datemaj timestamp, loginmaj varchar, codeevenement integer);
CREATE TABLE pgsse_documents (iddiagnostic integer, lexique integer, autrenomdocument varchar, existant boolean, datedocument timestamp, pertinence integer, datemaj timestamp, loginmaj varchar, commentaire text);
CREATE TABLE pgsse_activites (iddiagnostic integer, category integer, lexique integer, autrenomdocument varchar, regie boolean, delegation boolean, datemaj timestamp, loginmaj varchar, commentaire text);
CREATE TABLE pgsse_dangers (iddanger integer PRIMARY KEY, iddiagnostic integer, structure integer, typefamille integer, etape integer, typedanger integer, categories varchar, typestation integer, codeelement integer, groupedanger integer, precision varchar, frequence integer, gravite integer, grouperisque varchar, miseenoeuvre varchar, mesuresurplace boolean, moyensuivi varchar, freqsurveillance varchar, intervenantsurveillance varchar, actioncorrective text, detectabilite integer, synthese text, datecreation timestamp, logincreation varchar, datemaj timestamp, loginmaj varchar, codevisite integer);
CREATE TABLE pgsse_dangers_doc (codevisite integer);
CREATE TABLE pgsse_actions (idaction integer PRIMARY KEY, iddiagnostic integer, iddanger integer, datecreation timestamp, risque integer, localisation integer, typeequipement integer, categorie integer, responsabilite integer, echeance integer, typeintervention integer, commentaires text, datecorrection timestamp, commentairecorrection text, loginmaj varchar, datemaj timestamp);
CREATE TABLE pgsse_actions_doc (iddoc integer PRIMARY KEY, idaction integer, nomdocument varchar, description text);
CREATE TABLE aep_udi (codeinstallation integer, nom varchar);

-- == installation ==
CREATE TABLE aep_installations (codeinstallation bigserial PRIMARY KEY, identifiant varchar, nom varchar, typeinstallation integer,
  codecommune varchar, adresse varchar, x double precision, y double precision, typeprojection integer, datecreation timestamp,
  codeetat integer, codeexploitation integer, datereception timestamp, numerodeclaration numeric, zoneinondable boolean,
  originedonnees varchar, jobexecutionid bigint, statut integer, idsecteur bigint, codecontact integer);
CREATE TABLE aep_installations_types (typeinstallation integer PRIMARY KEY, libelle varchar);
CREATE TABLE aep_secteurs (identifiant bigint, libelle varchar);
CREATE TABLE lien_installations_info_geo (codeinstallation bigint, parcelle varchar, section varchar);
CREATE TABLE exploitations_points_prelevement (idexploitation bigint, codeinstallation bigint);
CREATE TABLE lien_installations_intervenants (codeinstallation bigint, codeintervenant bigint, datedebut timestamp, datefin timestamp,
  typeintervenant integer, referenceinterne varchar);
CREATE TABLE intervenants (codeintervenant bigint PRIMARY KEY, nom varchar, siret varchar, codecommune varchar);
CREATE TABLE communes (codecommune varchar PRIMARY KEY, nom varchar);
CREATE TABLE codes_sandre (champ varchar, code integer, nom varchar, libelle varchar);
CREATE FUNCTION getSandreLabel(field varchar, sandreCode integer) RETURNS varchar AS
  $$ SELECT nom FROM codes_sandre WHERE champ = field AND code = sandreCode LIMIT 1 $$ LANGUAGE sql STABLE;
CREATE TABLE aac (code varchar, nom varchar);
CREATE TABLE inst_analyses (codeinstallation bigint NOT NULL, dateanalyse timestamp, codeproducteur integer, resultat double precision,
  codeparametre varchar, codeunite varchar, coderemarque integer, referenceanalyse varchar, commentaireanalyse text);
CREATE TABLE analyses_parametres (code varchar, nom varchar, libellelong varchar);
CREATE TABLE hydrometrie_mesures (codestation integer, datemesure timestamp, valeur double precision, typemesure integer);
CREATE TABLE inst_securite (codeinstallation bigint, emplacement integer, typeprotection integer);
CREATE TABLE inst_securite_autre (codeinstallation bigint, protection integer, etatprotection integer, nbprotection integer);
CREATE TABLE inst_equipements_electro (codeinstallation bigint, nomgroupe varchar, debitnominal numeric, hmt numeric, nbpompes numeric,
  antibelier boolean);
CREATE TABLE inst_equipements_detail (codeinstallation bigint, indiceequipement integer, codeequipement integer, dateinstallation timestamp);
CREATE TABLE inst_electricite_com (codeinstallation bigint PRIMARY KEY, hastelegestion boolean, descriptiontelegestion varchar,
  hassupervision boolean, descriptionsupervision varchar, modecommunication integer, transformateur integer, dispositifsecours integer,
  fonctionnementnormalsecours boolean, fonctionnementdegradesecours boolean, emplacementdispogroupe boolean, variateur boolean,
  demarreur boolean);
CREATE TABLE inst_acces_site (codeinstallation bigint PRIMARY KEY, sitecloture boolean, typecloture integer, hauteurcloture numeric,
  etatcloture integer, portail boolean, etatportail integer, typeportail integer, marquefermeture varchar, modelefermeture varchar,
  panneaurestrictionacces boolean, etatpanneau integer, boiteacles boolean, etatboite integer, descriptionpossesseurbac varchar);
CREATE TABLE inst_acces_ouvrage (codeinstallation bigint PRIMARY KEY, accesverrouille boolean, clesdifferentesacces boolean,
  typeverrouillage integer, marquefermeture varchar, modelefermeture varchar, antiintrusion boolean, deconnexion integer);
CREATE TABLE inst_preventions (codeinstallation bigint, systemeprevention integer);
CREATE TABLE inst_securite_personnel (codeinstallation bigint, codeprotection integer, integre boolean);

-- == installation events and visits ==
CREATE TABLE evenements_installations (codeinstallation bigint NOT NULL, numero integer NOT NULL, dateevenement timestamp, ns double precision,
  commentaires text, heureevenement timestamp, codecontact integer, codecampagne integer, diagnostique integer, dateecheance timestamp,
  loginmaj varchar, datemaj timestamp, type varchar, typecampagne integer, PRIMARY KEY (codeinstallation, numero));
CREATE TABLE campagnes (codecampagne integer PRIMARY KEY, loginmaj varchar, codeintervenant varchar);
CREATE TABLE campagnes_sites (codecampagne integer, codesite bigint);
CREATE TABLE campagnes_visites (idvisite bigint PRIMARY KEY, codecampagne integer, codesite bigint, datevisite timestamp, commentaire text,
  loginmaj varchar, datemaj timestamp);
CREATE TABLE lien_stations (typestation integer, idstation varchar, typestationliee integer, idstationliee varchar);
CREATE TABLE stations_piezometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE stations_hydrometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE stations_pluviometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE evenements_piezometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);
CREATE TABLE evenements_hydrometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);
CREATE TABLE evenements_pluviometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);

-- == installation types ==
-- Each type's own row (capture, lifting, pumping, treatment, tank), next to the description tables inst_*.
CREATE TABLE inst_captages (codeinstallation bigint PRIMARY KEY);
CREATE TABLE inst_relevages (codeinstallation bigint PRIMARY KEY);
CREATE TABLE inst_pompages (codeinstallation bigint PRIMARY KEY);
CREATE TABLE inst_traitements (codeinstallation bigint PRIMARY KEY);
CREATE TABLE inst_reservoir_gc (codeinstallation bigint PRIMARY KEY, typereservoir integer, nbcuves integer);
CREATE TABLE inst_forages (codeinstallation bigint PRIMARY KEY, nature integer, isolationeausuperficielle boolean, isolationsupaverifier boolean,
  nappesnonisolees varchar, nappesisolees varchar, isolationaverifier boolean, commentaireisolation varchar, accompagnementnappe boolean,
  bassinversant varchar, debithoraire double precision, debitannuel double precision, cimentationtubage boolean, typepompe integer,
  zrepere double precision, commentairerepere varchar, codearret integer, datearret timestamp, datemiseservice timestamp,
  debithoraireautorise double precision, volumeannuelautorise double precision, exploitant integer, unitegestion varchar,
  unitedistribution varchar, modegisement integer, profondeur double precision, geologiesurface varchar, profondeurpompe double precision);
CREATE TABLE inst_forages_aquiferes (codeinstallation bigint, codeaquifere integer);
CREATE TABLE inst_forages_usages (codeinstallation bigint, codeusage integer);
CREATE TABLE aquiferes (code integer PRIMARY KEY, libelle varchar);
CREATE TABLE aep_reseaux (codeinstallation bigint PRIMARY KEY, codematiere integer, codenature integer, section double precision, longueur double precision);
CREATE TABLE lien_reseaux_udi (codeinstallation bigint, codeudi varchar);

-- == STEP, industrial sites, territory ==
CREATE TABLE inst_step (codeinstallation integer PRIMARY KEY, typerejet integer);
CREATE TABLE inst_step_bassins (codeinstallation integer, codebassin integer);
CREATE TABLE step_emissions_territoire (codecommune varchar, typeemetteur varchar, codeactivite varchar, codebassin integer,
  codeparametre varchar, emission double precision);
CREATE TABLE activites (code varchar PRIMARY KEY, libelle varchar);
CREATE TABLE inst_sites_indus (codeinstallation integer PRIMARY KEY, siret varchar, effectif integer, trancheeffectif integer,
  icpe boolean, conventionrejet boolean, codeactivite varchar, codeactivite2 varchar, codeactivite3 varchar, codeactivite4 varchar);
CREATE TABLE inst_emissions (codeinstallation integer, codeparametre varchar, emission double precision);
CREATE TABLE inst_obstacles (codeinstallation integer PRIMARY KEY, datevalidite timestamp, codeusage integer, codetype integer,
  codestatut integer, codehauteurchute integer, codevalidite integer, codedispositifecoulement integer, soustypeobstacle double precision,
  codefranchissementnaviguation double precision, codefranchissementpiscicole double precision, codebief double precision,
  hauteurchute double precision, bassinversant1 double precision, bassinversant2 double precision, bassinversant3 double precision,
  bassinversant4 double precision, riviere varchar, code_hydro varchar, code_me varchar, ouvragereference boolean,
  codeelementsmobile double precision, notesfranchissement varchar);
