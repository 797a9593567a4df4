function install(appPackage)
% Stand-in for the host's function matlab.apputil.install: installs an app package (see
% appcreate.internal.packageapp) by unpacking it into "apps/<package name>" in the host's preference
% folder (the folder named by the environment variable DEPLOYTOOL_PREFDIR, else ".deploytool" in the
% user's home folder), replacing an earlier installation of the same name.
if exist(appPackage, 'file') ~= 2
    error('apputil:install:missing', 'The app package ''%s'' does not exist.', appPackage);
end
prefs = getenv('DEPLOYTOOL_PREFDIR');
if isempty(prefs)
    prefs = fullfile(get_home_directory(), '.deploytool');
end
[~, name] = fileparts(appPackage);
folder = fullfile(prefs, 'apps', name);
if exist(folder, 'dir') == 7
    rmdir(folder, 's');
end
mkdir(folder);
unzip(appPackage, folder);
end
