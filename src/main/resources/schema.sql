-- Tables, columns and functions the service's SQL uses, in the order the positional parsers read them.
SET datestyle = 'ISO, DMY';

-- == shared: users, their rights, parameters ==
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar(1), codeintervenant integer);
CREATE TABLE utilisateurs_habilitations (login varchar, habilitation varchar);
CREATE TABLE utilisateurs_stations (login varchar, typestation varchar, idstation bigint);
CREATE TABLE parametres (parametre varchar, module varchar, valeur varchar);

-- == pgsse ==

-- == installation ==

-- == installation events and visits ==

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
